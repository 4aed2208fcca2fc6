/*
 * Binds a Playlist to RecyclerView rows. setPlaylist swaps the data and redraws every row.
 * onBindViewHolder reads the playlist's current index and stored playback state to mark the active
 * row. RowHolder forwards taps and context-menu requests with the row's adapter position. The
 * static addCacheActions builds a row's menu from the player's and the cache service's state.
 */
package com.calvonor.ahsanstudio.app354;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist item, inflated from the screen's row layout: the title in
 * android:id/text1, the description in android:id/text2 and, on the current row, a play or pause
 * icon in android:id/icon that follows the player state. Taps and long-press context menus go to
 * the activity's listeners.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /**
     * The position can be RecyclerView.NO_POSITION (-1) while the row is being removed.
     */
    public interface OnRowClickListener {
        void onRowClick(int position);
    }

    /**
     * Receives the same adapter position as a tap, with the menu to fill.
     */
    public interface OnRowContextMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnRowClickListener clickListener;
    private final OnRowContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * Replaced by setPlaylist; null behaves as an empty list.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnRowClickListener clickListener, OnRowContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Null when there is no playlist; otherwise Playlist.getItem decides.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in size, order and current item.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    /**
     * Adds a row's play and download actions to its long-press menu, with the group ids that the
     * screens' onContextItemSelected handles: 14/15 play, 16 pause, 17 stop, 18 play from the
     * start, 11 download and play, 12 download, 13 cancel the download, 19 delete the download.
     */
    static void addCacheActions(ContextMenu menu, int position, Playlist playlist, AudioService player, AudioCacheService cache) {
        AudioItem item = playlist.getItem(position);
        // A row is current only if the player holds this same playlist and its current index is
        // this row. For example, if the player is playing index 2 of another playlist, row 2 here
        // still gets plain play (14).
        boolean current = player != null && playlist.matches(player.getPlaylist()) && playlist.isCurrentIndex(position);
        if (current && player.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else {
            // Group 15 marks the paused current row and 14 every other row, so the handler can
            // tell the two cases apart.
            menu.add(current && player.isPaused() ? 15 : 14, position, 0, R.string.audio_context_menu_play);
        }
        // Stop and play-from-start appear only for the current row, and only when the player is
        // not stopped.
        if (current && !player.isStopped()) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
        }
        // Only REMOTE items with an http(s) URL pass isCacheable.
        if (cache != null && item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
            CacheItem.CacheState state = cache.getItem(item.url).state;
            // A stored download offers only deletion, a queued or running one only cancellation,
            // and any other state both download actions.
            if (cache.isItemStored(item.url)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (holder.title != null) {
            // An item without a title shows its URL; a null item clears the text.
            holder.title.setText(item == null ? null : TextUtils.isEmpty(item.title) ? item.url : item.title);
        }
        if (holder.description != null) {
            String description = item != null ? item.description : null;
            holder.description.setText(description);
            // GONE rather than INVISIBLE, so an empty description takes no space in the row.
            holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        }
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        // Marks the row activated so a state-based background can highlight it.
        holder.itemView.setActivated(current);
        if (holder.icon != null) {
            // Reads the state kept on the playlist, so binding needs no reference to the player.
            AudioService.PlaybackState state = playlist != null ? playlist.state : null;
            if (current && state == AudioService.PlaybackState.Playing) {
                holder.icon.setImageResource(android.R.drawable.ic_media_play);
                holder.icon.setVisibility(View.VISIBLE);
            } else if (current && state == AudioService.PlaybackState.Paused) {
                holder.icon.setImageResource(android.R.drawable.ic_media_pause);
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space, so rows do not shift when the current track
                // changes.
                holder.icon.setVisibility(View.INVISIBLE);
            }
        }
    }

    public class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView icon;

        RowHolder(View itemView) {
            super(itemView);
            // A view missing from the row layout comes back null, which is why binding checks each
            // one.
            title = (TextView) itemView.findViewById(android.R.id.text1);
            description = (TextView) itemView.findViewById(android.R.id.text2);
            icon = (ImageView) itemView.findViewById(android.R.id.icon);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // The position is read at tap time, so it reflects inserts and removals made since
                // the row was bound.
                clickListener.onRowClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateRowContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
