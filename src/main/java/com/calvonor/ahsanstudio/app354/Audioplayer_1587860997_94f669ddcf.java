package com.calvonor.ahsanstudio.app354;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own row-click and
 * row-context-menu listener for the adapter, so every user action on the list or the controls
 * arrives at a method of this class.
 */
public class Audioplayer_1587860997_94f669ddcf extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnRowClickListener, AudioListAdapter.OnRowContextMenuListener {

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's shared
     * playlist, keep the user's current shuffle and repeat modes on it and hand it to the service;
     * NOT_LOADED falls back to expanding from resources; an expanding ERROR only ends the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlaylistStatus status;

            // A null action matches none of the string comparisons below, because each one calls
            // equals on the literal, so such an intent is simply ignored.
            String action = intent.getAction();
            // Reached after startPlaylistLoad: the manager has put the playlist it read from the
            // json file into its shared slot, which getSharedPlaylist returns below.
            if ("com.calvonor.ahsanstudio.app354.Audioplayer_1587860997_94f669ddcf.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if it has none or already plays this one
                boolean startPlaying = false;
                AudioService audioService = Audioplayer_1587860997_94f669ddcf.this.audioService;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    // This has to be worked out before the activity's playlist is replaced below,
                    // because matches compares against the old list. If audioService is null,
                    // startPlaying stays false and the service is not handed anything.
                    startPlaying = oldPlaylist == null || oldPlaylist.matches(Audioplayer_1587860997_94f669ddcf.this.playlist);
                }

                // Both modes are read before the playlist field is replaced, because getRepeatMode
                // and getShuffleMode fall back to this.playlist when no preferences are available;
                // copying them onto the loaded list keeps the user's settings instead of whatever
                // the file held.
                Playlist.RepeatMode repeatMode = Audioplayer_1587860997_94f669ddcf.this.getRepeatMode();
                Playlist.PlaylistMode playlistMode = Audioplayer_1587860997_94f669ddcf.this.getShuffleMode();
                // A null shared playlist leaves the activity, the list and the service untouched.
                Playlist playlist = Audioplayer_1587860997_94f669ddcf_PlaylistManager.getSharedPlaylist();
                if (playlist != null) {
                    Audioplayer_1587860997_94f669ddcf.this.playlist = playlist;
                    Audioplayer_1587860997_94f669ddcf.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1587860997_94f669ddcf.this.playlist.playlistMode = playlistMode;

                    // syncPlaylistWithService carries the service's current track index and
                    // playback state into the new list and hands it to the service, unless the
                    // service is on a different playlist whose content or index differs.
                    Audioplayer_1587860997_94f669ddcf.this.syncPlaylistWithService(Audioplayer_1587860997_94f669ddcf.this.playlist);

                    Audioplayer_1587860997_94f669ddcf.this.refreshPlaylistView();
                    Audioplayer_1587860997_94f669ddcf.this.updateShuffleIndicator(Audioplayer_1587860997_94f669ddcf.this.getShuffleMode());
                    Audioplayer_1587860997_94f669ddcf.this.updateRepeatIndicator(Audioplayer_1587860997_94f669ddcf.this.getRepeatMode());

                    // Only this branch saves straight away; the expanded branch relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist sends, so the manager saves
                    // on its own.
                    Audioplayer_1587860997_94f669ddcf.this.savePlaylist();

                    // startPlaying can only be true when the local audioService copy above was
                    // non-null, which is the same object this field read returns, so the
                    // dereference is covered by that earlier check.
                    if (startPlaying) {
                        Audioplayer_1587860997_94f669ddcf.this.audioService.setPlaylist(Audioplayer_1587860997_94f669ddcf.this.playlist);
                        Audioplayer_1587860997_94f669ddcf.this.audioService.retryCount = 0;
                    }

                    // Refreshes seek bar, times, title and play/pause buttons against the service
                    // now that the activity's playlist may match the one the service holds.
                    Audioplayer_1587860997_94f669ddcf.this.updatePlaybackUi();

                    // When the service is paused on this very playlist the current time starts
                    // blinking again, since updatePlaybackUi alone leaves the time display steady.
                    if (Audioplayer_1587860997_94f669ddcf.this.audioService != null && Audioplayer_1587860997_94f669ddcf.this.isThisPlaylistPlaying()) {
                        if (Audioplayer_1587860997_94f669ddcf.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (Audioplayer_1587860997_94f669ddcf.this.titleFlasher != null) {
                                Audioplayer_1587860997_94f669ddcf.this.titleFlasher.start();
                            }
                        }
                    }
                }
            } else if ("com.calvonor.ahsanstudio.app354.Audioplayer_1587860997_94f669ddcf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the playlist is rebuilt from the resource
                // arrays; the reply arrives later as PLAYLIST_EXPANDED or ERROR.
                Audioplayer_1587860997_94f669ddcf.this.expandPlaylist();
            } else if ("com.calvonor.ahsanstudio.app354.Audioplayer_1587860997_94f669ddcf.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the new playlist to the service only if it has none or already plays this one
                boolean startPlaying = false;
                AudioService audioService = Audioplayer_1587860997_94f669ddcf.this.audioService;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    startPlaying = oldPlaylist == null || oldPlaylist.matches(Audioplayer_1587860997_94f669ddcf.this.playlist);
                }

                Playlist.RepeatMode repeatMode = Audioplayer_1587860997_94f669ddcf.this.getRepeatMode();
                Playlist.PlaylistMode playlistMode = Audioplayer_1587860997_94f669ddcf.this.getShuffleMode();
                // Same adoption steps as the loaded branch, except that the list is not saved here
                // and the paused-blink check is not repeated.
                Playlist playlist = Audioplayer_1587860997_94f669ddcf_PlaylistManager.getSharedPlaylist();
                if (playlist != null) {
                    Audioplayer_1587860997_94f669ddcf.this.playlist = playlist;
                    Audioplayer_1587860997_94f669ddcf.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1587860997_94f669ddcf.this.playlist.playlistMode = playlistMode;

                    // Carries over the service's track index and state as described for the loaded
                    // branch.
                    Audioplayer_1587860997_94f669ddcf.this.syncPlaylistWithService(Audioplayer_1587860997_94f669ddcf.this.playlist);

                    Audioplayer_1587860997_94f669ddcf.this.refreshPlaylistView();
                    Audioplayer_1587860997_94f669ddcf.this.updateShuffleIndicator(Audioplayer_1587860997_94f669ddcf.this.getShuffleMode());
                    Audioplayer_1587860997_94f669ddcf.this.updateRepeatIndicator(Audioplayer_1587860997_94f669ddcf.this.getRepeatMode());

                    // As above, startPlaying is only true when the service was present when it was
                    // computed.
                    if (startPlaying) {
                        Audioplayer_1587860997_94f669ddcf.this.audioService.setPlaylist(Audioplayer_1587860997_94f669ddcf.this.playlist);
                        Audioplayer_1587860997_94f669ddcf.this.audioService.retryCount = 0;
                    }
                }

                // Runs even when the shared playlist is null, so the spinner started by
                // expandPlaylist ends whether or not a list arrived.
                Audioplayer_1587860997_94f669ddcf.this.stopRefreshProgress();
            } else if ("com.calvonor.ahsanstudio.app354.Audioplayer_1587860997_94f669ddcf.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.calvonor.ahsanstudio.app354.Audioplayer_1587860997_94f669ddcf.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as the enum constant's name rather than as the enum itself.
                String statusStr = intent.getStringExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, so the manager must send one of them.
                    status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        // Only a failed expansion stops the spinner; other error statuses leave
                        // the action bar as it is.
                        case ERROR_EXPANDING:
                            Audioplayer_1587860997_94f669ddcf.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it whether the
     * parent screen can be navigated to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.calvonor.ahsanstudio.app354.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the controls, but only while the service holds a
     * playlist that matches this activity's, so broadcasts about another screen's playlist leave
     * this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action matches none of the branches below.
            String action = intent.getAction();

            // isThisPlaylistPlaying is false when the service or the playlist is null, so this
            // early return also covers the time before binding completes and before a playlist
            // exists.
            if (!isThisPlaylistPlaying())
            {
                return;
            }
            else if ("com.calvonor.ahsanstudio.app354.broadcast.STATE_CHANGED".equals(action)) {
                // Starts a fresh CacheSyncTask first, so the rows' PLAYING, STREAMING, PAUSED or
                // STOPPED cache states follow the new playback state.
                syncCache();
                String stateString = intent.getStringExtra("com.calvonor.ahsanstudio.app354.extra.STATE");

                // The STATE extra must be the name of a PlaybackState constant; valueOf throws on
                // any other value, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button, ends any paused blink and resets the
                    // position to the start, because a new track is about to begin.
                    case Preparing:
                        // Set the title display
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }

                        // Passing true shows pause instead of play, and only when this playlist is
                        // the service's, which the guard at the top already ensured.
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        // We need to reset the time display to 0:00
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;
                    // onStop clears the seekBar field, so after a restart it may have to be found
                    // again here before it can be reset.
                    case Stopped:
                        // We need to reset the time display to 0:00
                        if (seekBar == null) {
                            // findViewById can still return null if the layout lacks the bar; the
                            // next line checks for that.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        // Stopped shows the play button again and ends the paused blink so the
                        // time is visible.
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // A title other than no_track is blanked; a title that already reads
                        // no_track stays as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }

                        break;
                    // Playing reruns updatePlaybackUi, which sets the seek bar's maximum and
                    // restarts seekBarUpdater's once-a-second polling.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        break;
                    // Paused leaves the play button visible and makes the current time blink;
                    // stopTimeBlink in the other states ends the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleFlasher != null) titleFlasher.start();

                        break;
                    default:
                        break;
                }

                // recyclerView was already dereferenced in onCreate, which runs before onStart
                // registers this receiver; redrawing lets each row's indicator follow the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.calvonor.ahsanstudio.app354.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar is not known, for example
                // between onStop and the next lookup.
                if (seekBar != null) {
                    // The position uses the same unit as the bar's maximum, which updatePlaybackUi
                    // takes from getDuration; a missing extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.calvonor.ahsanstudio.app354.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.calvonor.ahsanstudio.app354.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text shows no_track. While the service is stopped and the title
                // shows anything other than no_track, a new non-empty text is replaced by an empty
                // title.
                String text = intent.getStringExtra("com.calvonor.ahsanstudio.app354.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        // Example: stopped, title "Song A", new text "Song B": the title becomes
                        // empty. Stopped, title no_track, new text "Song B": "Song B" is shown.
                        if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setStatusText(text);
            }
            else if ("com.calvonor.ahsanstudio.app354.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.calvonor.ahsanstudio.app354.broadcast.ERROR".equals(action)) {
                // Get the error message
                String errorMessage = intent.getStringExtra("com.calvonor.ahsanstudio.app354.extra.ERROR_MESSAGE");
                // A missing message leaves the current title untouched rather than clearing it.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass over the playlist that brings the cache service's records for its items in
     * line with the files on disk and, while the player service is bound, with what it is playing.
     * The activity field must be set before execute, as syncCache does; the result is a Boolean
     * that tells onPostExecute whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache right after construction; doInBackground reads the activity's playlist
         * and both services through it.
         */
        Audioplayer_1587860997_94f669ddcf activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Nothing is checked unless both a playlist and the bound cache service exist;
            // otherwise the task returns false and no rows are redrawn.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // When cached files cannot be used, every item flagged as downloaded counts as
                // missing below and loses its downloaded flag.
                boolean storageReady = NetworkPolicy.canUseCachedFiles();
                // Gates the start of downloads for items the cache service has QUEUED; stale-state
                // corrections still happen without it.
                boolean canDownload = NetworkPolicy.isAllowed();
                if (activity.audioService != null) {
                    // With the player service bound, each item is also compared against the item
                    // being played, but only if the service holds this same playlist.
                    boolean isPlayingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When this playlist is not the service's, AudioItem.empty() is used;
                    // isPlayingItem is then only read together with isPlayingThis, which is false,
                    // so no row is treated as playing.
                    AudioItem playingItem = isPlayingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so a task replaced by syncCache,
                    // which calls cancel(true), stops early instead of overwriting newer work.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isPlayingItem = audioItem.matches(playingItem);
                            // Items the cache service has never seen are skipped for the cache
                            // checks but can still receive a play status further down.
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cache record keeps both a downloaded flag and a state. A
                                // flagged item whose file is gone loses the flag; an unflagged
                                // item in state DOWNLOADED gets the flag if its file exists,
                                // otherwise its state returns to NONE.
                                if (cacheItem.downloaded) {
                                    // The downloaded file must still be there
                                    if (!(storageReady && activity.isCachedFilePresent(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // QUEUED items start downloading when the network policy allows,
                                // and only if they are cacheable and not live streams; a download
                                // of a live stream has no end.
                                CacheItem.CacheState status = cacheItem.state;
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThis || !isPlayingItem)) {
                                    // An item still marked PLAYING or STREAMING that the service
                                    // is not playing from this playlist is set to STOPPED, so a
                                    // row does not keep showing playback after it ended or moved
                                    // on.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing item's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. In any other service state,
                            // such as stopped or preparing, continue leaves its status and the
                            // change flag as they were.
                            if (isPlayingThis && isPlayingItem) {
                                CacheItem.CacheState playStatus;
                                // isStreaming separates playing from the network from playing a
                                // local or cached file.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused: nothing to record, so the item
                                    // is skipped.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playStatus = CacheItem.CacheState.PAUSED;
                                }
                                // This status is written even for items the cache service did not
                                // contain above; the service decides what to do with an unknown
                                // url.
                                activity.audioCacheService.setItemStatus(uri, playStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the downloaded-file checks run, because the
                    // playing state cannot be read.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Continue skips items whose flag matches the file on disk, so
                                // only real corrections mark the result as changed.
                                if (cacheItem.downloaded) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    // An unflagged item outside state DOWNLOADED needs no
                                    // correction.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the corrections above, so a pass that
                                // changed nothing leaves the adapter alone.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }
            // The boolean is boxed into a Boolean, which onPostExecute unboxes again.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // This is the value doInBackground returned; a cancelled task does not get here,
            // because AsyncTask calls onCancelled instead.
            Boolean changed = (Boolean) result;
            // The row list is redrawn only when a record changed and the list still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;

    /**
     * Resource id of the app name, looked up once in onCreate; the share fallback text uses it.
     */
    int appNameId = -1;
    /**
     * List number of a ringtone request waiting on a permission: 1 ringtone, 2 notification sound,
     * 3 alarm sound, -1 when nothing waits. It also serves as the storage permission request code.
     */
    private int pendingPermissionWhat = -1;
    private int pendingPermissionArg = -1;
    /**
     * The playlist this screen shows; it may be the same object the service holds after
     * onServiceConnected or the startPlaying paths.
     */
    private Playlist playlist;
    private PendingTrackLoad pendingLoad;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can outlive the binding that
     * onStop releases.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection is established and cleared in onStop; every direct call into
     * the cache checks it for null first.
     */
    private AudioCacheService audioCacheService;
    /**
     * Only true between onServiceConnected and onStop or a disconnect, so onStop unbinds exactly
     * when a connection exists.
     */
    private boolean audioCacheBound;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Accent for play, pause, previous, next, the title and both times, and for active shuffle and
     * repeat indicators; applyToolbarColors replaces this default.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint of the shuffle and repeat indicators in their inactive state; applyToolbarColors
     * derives it from the toolbar theme.
     */
    private int iconTint = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Last text given to setStatusText, kept even when the title view is missing; compared with
     * no_track in several places and saved across recreation.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True from onServiceConnected until onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop; onStop unbinds when either flag is set, so a
     * bind still in flight is released too.
     */
    private boolean serviceBinding = false;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    private TextView trackTitleView;

    /**
     * Blink phase of the current-time view: when true the next tick shows the view, when false it
     * hides it.
     */
    private boolean titleVisible = false;
    /**
     * Each tick flips the current-time view between visible and invisible, which marks the paused
     * state. stopTimeBlink stops it and makes the view visible again.
     */
    private BlinkTimer titleFlasher = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;
                if (titleVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Polls the service's position once a second while it plays. The runnable reposts itself only
     * while isPlaying is true, so pausing ends the loop and updatePlaybackUi starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            // Either missing reference ends the loop, because the runnable is not reposted on
            // these returns.
            if (audioService == null) return;
            if (seekBar == null) return;

            // -1 means the service has no position; the bar then receives -1 and the time shows
            // 0:00.
            int seekTime = audioService.getCurrentPosition();
            if (seekTime != -1) {
                seekBar.setProgress(seekTime);
                setCurrentTimeText(TimeFormatter.format(seekTime));
            } else {
                seekBar.setProgress(seekTime);
                setCurrentTimeText("0:00");
            }

            // Posting through the seek bar runs the next poll on the UI thread.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekBarUpdater, 1000);
            }
        }
    };
    /**
     * Created during construction on the UI thread, so runnables posted from the track info tasks'
     * listeners run on that thread and may touch views and dialogs.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Vertical scroll of the track info dialog; saved and restored across recreation, and reset to
     * 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private int displayRotation = -1;

    /**
     * Item whose info the progress dialog 3 is fetching; parcelled into the saved state so a
     * recreated dialog can start the lookup again in onPrepareDialog.
     */
    AudioItem pendingTrackInfoItem;
    boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Stream address whose metadata is not fetched, checked by isUntriedUrl. Being volatile, a
     * write from any thread is visible to the next read here.
     */
    volatile String lastBadStatusUrl;
    /**
     * Index from the AutoPlayTrack intent extra, -1 for none; consumed once by whichever of
     * refreshPlaylistView or onServiceConnected first has both a playlist and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the track arrays describe a list the playlist manager can expand; decides between
     * load/expand and building directly from resources, and whether onStop and onRestart talk to
     * the manager.
     */
    private boolean playlistExpandable;
    private boolean needsPlaylistRefresh;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, or null before the menu exists or when refreshing is not offered;
     * startRefreshProgress swaps its view for a spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu was built, so onCreateOptionsMenu can start
     * it once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the menu; set for expandable playlists and restored from saved
     * state.
     */
    private boolean needRefreshAction;

    /**
     * Connection to the player service. On connect it refreshes the controls, shares one playlist
     * object with the service where they match, and plays a pending auto-play track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder is expected to be a LocalServiceBinder; audioService is checked for null
            // in the steps that follow.
            audioService = (AudioService) ((LocalServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed before the playlists are reconciled below, using whatever
            // playlist each side holds at this moment.
            updatePlaybackUi();

            // A service that was already paused on this playlist before the bind makes the time
            // blink at once.
            if (audioService != null && isThisPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleFlasher != null) titleFlasher.start();
                }
            }

            // Reconciles playlists only when both exist; a playlist still loading is handed over
            // later by PlaylistManagerReceiver.
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // A service holding a non-empty list keeps it, and the activity adopts it only if
                // it matches, so both share one object with the service's current index and order.
                // Example: the service plays track 4 of this list; after rebinding the activity
                // points at that same list and its track 4.
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (playlist.matches(oldPlaylist)) {
                        // Replacing the field before the adapter swap keeps the rows and the field
                        // on the same object.
                        playlist = oldPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(oldPlaylist);
                    }
                } else {
                    // A service with no list or an empty one gets the activity's list without
                    // starting playback, since auto-play is switched off.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // The auto-play request is consumed here, and the refresh flag is cleared with it,
                // so refreshPlaylistView will not start another track.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                } else if (needsPlaylistRefresh) {
                    playTrackAt(0);
                    needsPlaylistRefresh = false;
                }
            }

            // Indicators are redrawn last, because getShuffleMode and getRepeatMode may fall back
            // to the playlist chosen above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service: once bound it tells the service which record files to use
     * and runs a first cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // From here on the cache actions call the service directly instead of sending intents
            // through startService.
            audioCacheService = (AudioCacheService) ((LocalServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;

            // Send the cache file names
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Audioplayer_1587860997_94f669ddcf_cache.dat");
            // syncCache does nothing without the cache service, so this is the first point at
            // which a sync can run.
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            audioCacheBound = false;
            // The pending load is tied to the binding and is dropped with it.
            pendingLoad = null;
        }
    };

    /**
     * Ends the paused blink and leaves the time visible. Does nothing while currentTimeView has
     * not yet been looked up, which setCurrentTimeText does on first use.
     */
    void stopTimeBlink() {
        if (titleFlasher != null && currentTimeView != null) {
            titleFlasher.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * is on this playlist; for example, a service playing another screen's list leaves play
     * visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Buttons found once are cached in their fields, so later calls skip findViewById.
        boolean showPause = playing && isThisPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings seek bar, times, title and buttons in line with the service. When the service is on
     * this playlist the bar is live and seekable; otherwise everything is reset to 0:00 with the
     * no_track title.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Seeking is only enabled while this playlist is the service's, so dragging cannot
            // move playback of another list.
            if (audioService != null && isThisPlaylistPlaying()) {
                seekBar.setEnabled(true);

                // Without a loaded track only the progress is reset; the bar stays enabled and the
                // times keep their text.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced by the now-playing text only when it is empty, reads
                    // no_track, or the title view is not cached; playTrackAt nulls that view to
                    // force this replacement.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    String currentTimeText;
                    // -1 means no position is known, so the bar starts at 0 and the time reads
                    // 0:00.
                    int seekTime = audioService.getCurrentPosition();
                    if (seekTime != -1) {
                        seekBar.setProgress(seekTime);
                        currentTimeText = TimeFormatter.format(seekTime);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);

                    // A duration of -1 shows 0:00 as the total; the bar's maximum was already set
                    // from getDuration above.
                    int totalTime = audioService.getDuration();
                    setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                    // Starts seekBarUpdater's polling, which keeps running only while the service
                    // plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on every call. Only user drags seek, and only while
                // this playlist is the service's; programmatic setProgress calls arrive with
                // fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                        // Ignoring non-user changes keeps the polling updates from seeking the
                        // player back to where it already is.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isThisPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The service is non-null in this branch, as checked above.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // With no service or another list playing, the controls show an idle player.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setStatusText(getString(R.string.no_track));

                stopTimeBlink();

                // Rows are redrawn so none of them still shows a playing indicator.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Records the text even when no title view is found, so onSaveInstanceState and the no_track
     * comparisons still see it.
     */
    private void setStatusText(String s) {
        statusText = s;

        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(s);
    }

    /**
     * Asks the playlist manager to rebuild the list from the four track resource arrays, then save
     * it to the json file. The shared slot is filled first with an empty list carrying name,
     * source, modes and id, and the reply comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.calvonor.ahsanstudio.app354.Audioplayer_1587860997_94f669ddcf.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1587860997_94f669ddcf_PlaylistManager.class);

        // The builder receives the activity as its context.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audioplayer_1587860997_94f669ddcf.this);
        builder.name = "Audioplayer_1587860997_94f669ddcf/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name is the same id onCreate gives a list built directly from resources, so
        // both ways of building produce lists with one id.
        builder.id = getClass().getName();
        Audioplayer_1587860997_94f669ddcf_PlaylistManager.setSharedPlaylist(builder.build());

        // Only resource ids are sent; the manager reads the arrays itself.
        expandIntent.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1587860997_94f669ddcf_track_files);
        expandIntent.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1587860997_94f669ddcf_track_titles);
        expandIntent.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1587860997_94f669ddcf_track_descriptions);
        expandIntent.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1587860997_94f669ddcf_track_types);
        expandIntent.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.FILENAME",
                "Audioplayer_1587860997_94f669ddcf_playlist.json");
        expandIntent.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The manager runs as a started service, so the expansion continues even if this activity
        // stops meanwhile.
        startService(expandIntent);

        // If the menu is not built yet, the spinner is deferred through startProgressWhenReady.
        startRefreshProgress();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use, restores the
     * saved scroll position and then handles an auto-play request. Does nothing before onCreate
     * has found the RecyclerView.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        // The adapter is created once; later calls swap its playlist so row views are reused.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1587860997_94f669ddcf));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // The position saved by saveListState is applied on every refresh.
        restoreListScroll();

        // Auto-play needs both a playlist and the service; otherwise the request waits for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Reads as isStopped || (isPaused && !samePlaylist): a stopped service plays the
                // track, a service paused on another list switches, and one paused on this list
                // stays paused. The request is dropped after this check either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (needsPlaylistRefresh) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) playTrackAt(0);
            }

            // Cleared even when no track was started, so a later refresh does not try again.
            needsPlaylistRefresh = false;
        }
    }

    /**
     * Selects a track and asks the service to play it. The index is set on the playlist even when
     * no adapter item exists for it, but playback only starts for a real item and a known service.
     */
    private void playTrackAt(int index) {
        // The index is stored before the service is handed the list, so it takes over the right
        // position.
        if (playlist != null) playlist.setCurrentIndex(index);
        // The item is taken from the adapter, which shows the same playlist as the field after
        // refreshPlaylistView.
        AudioListAdapter mediaAdapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = mediaAdapter != null ? mediaAdapter.getItem(index) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                // Play new track
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audioplayer_1587860997_94f669ddcf.this, audioService.getClass());
                playIntent.putExtra("com.calvonor.ahsanstudio.app354.extra.TRACK_INDEX", index);

                // The service is started and not only bound, so playback continues after this
                // activity unbinds in onStop.
                startService(playIntent);

                // Nulling the cached title view makes the next updatePlaybackUi replace the title
                // with the service's now-playing text.
                trackTitleView = null;

                // A service known but not bound, for example after onStop, is bound again with the
                // play intent; onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to the json file. The playlist goes
     * into the shared slot before the service starts so the manager can find it; the
     * PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.calvonor.ahsanstudio.app354.Audioplayer_1587860997_94f669ddcf.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1587860997_94f669ddcf_PlaylistManager.class);
        saveIntent.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.FILENAME",
                "Audioplayer_1587860997_94f669ddcf_playlist.json");
        // Passing null here puts null into the shared slot.
        Audioplayer_1587860997_94f669ddcf_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * OFF and any other value show the plain repeat icon in the inactive tint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // A null repeatMode would throw in this switch; the callers pass values from
            // getRepeatMode or fixed constants.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, to the playlist and to the indicator, stores it under
     * REPEAT_MODE and shows the optional toast. The stored value wins over the playlist's in later
     * getRepeatMode calls.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMsg) {
        AudioService _service = audioService;
        if (_service != null) {
            _service.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);

        // getRepeatMode reads this preference first, so storing it is what makes the choice
        // survive a restart.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                // commit writes synchronously, so the value is on disk before the toast appears.
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);
    }

    /**
     * SHUFFLE only recolours the icon with the accent; SEQUENTIAL and any other value also restore
     * the shuffle drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // A null mode would throw in this switch; callers pass values from getShuffleMode or
            // fixed constants.
            switch (playlistMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, updates the
     * indicator, stores it under PLAYLIST_MODE and shows the optional toast. Turning shuffle off
     * only changes the mode, so the current order stays.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String toastMsg) {
        AudioService _service = null;
        Playlist _oldPlaylist = null;

        // The activity's own list is reshuffled every time SHUFFLE is chosen.
        if (playlist != null) {
            playlist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist may be a separate object or the same one adopted in
        // onServiceConnected.
        _service = audioService;
        if (_service != null) {
            _oldPlaylist = _service.getPlaylist();
        }

        if (_oldPlaylist != null) {
            _oldPlaylist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's list is shuffled only when hasSameOrder reports a different order
                // from the activity's list, so the two are not reshuffled independently when they
                // already agree.
                boolean playlistsMatch = playlist != null && _oldPlaylist.hasSameOrder(playlist);
                if (!playlistsMatch) _oldPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);
    }

    /**
     * Resolves the repeat mode: stored preference first, then the playlist's, then the service's,
     * then OFF. With readable preferences and nothing stored, loadRepeatMode already yields OFF,
     * so the fallbacks only matter when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = loadRepeatMode();
        // Only a null preferences object leads into these fallbacks.
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Same order as getRepeatMode: stored preference, playlist, service, then SEQUENTIAL, which is
     * also the stored default.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode playlistMode = loadShuffleMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Returns null only when the preferences object is null; otherwise the stored name, defaulting
     * to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeat = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Stored as the constant's name by setRepeatMode.
            String repeatText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeat = Playlist.RepeatMode.valueOf(repeatText);
        }

        return repeat;
    }

    private Playlist.PlaylistMode loadShuffleMode() {
        Playlist.PlaylistMode shuffle = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleText = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            shuffle = Playlist.PlaylistMode.valueOf(shuffleText);
        }

        return shuffle;
    }

    /**
     * Both modes live in one named preferences file shared across activities, while the list
     * scroll position uses this activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.calvonor.ahsanstudio.app354.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls the list to the first row saved by saveListState, or to row 0 when nothing was
     * saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Read again on each refresh, so the latest onPause save applies.
            int savedIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    /**
     * True when the service holds a list that matches this one, whatever its playback state; a
     * paused or stopped service on this list still counts.
     */
    private boolean isThisPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Records the first fully visible row, and the playlist's state and index, in this activity's
     * preferences. Nothing is saved before the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // An empty list or a list with no fully visible row returns NO_POSITION, which is
            // stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // getPreferences uses a file private to this activity, separate from the modes' file.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The state is stored by its enum name.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows an indeterminate spinner in place of the refresh action. Before the menu exists the
     * request is remembered and started in onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred request, so a spinner asked for before the
     * menu existed does not start later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to read the saved json playlist. The reply is PLAYLIST_LOADED,
     * which adopts it, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.calvonor.ahsanstudio.app354.Audioplayer_1587860997_94f669ddcf.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1587860997_94f669ddcf_PlaylistManager.class);
        loadIntent.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.FILENAME",
                "Audioplayer_1587860997_94f669ddcf_playlist.json");
        // The age limit in milliseconds goes to the manager unchanged; onCreate and onRestart pass
        // one day, and onCreate passes 0 while a track info dialog is being restored.
        loadIntent.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    // Hands the playlist to the service, keeping the track the service is on
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Does nothing without the service or a list; otherwise the service ends up holding
        // newPlaylist, except on the early return below.
        if (audioService != null && newPlaylist != null) {
            Playlist currentList = audioService.getPlaylist();
            // A service with no list simply receives the new one with its own index.
            if (currentList != null) {
                Playlist.prepareComparison();
                // This compares with the activity field, not newPlaylist. Both receivers assign
                // the field just before calling, so here the two are the same object. Equal tracks
                // still take the service's place, since a new list starts at its first track.
                if (!currentList.contentEquals(playlist) || currentList.getCurrentIndex() != playlist.getCurrentIndex()) {
                    // A service on a playlist that does not match the new one keeps its own list
                    // untouched.
                    if (!currentList.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is used only if it still points at the item being
                    // played. Otherwise the item is searched for in the new list, first as an item
                    // and then by url. A result of -1 means not found, and newPlaylist then keeps
                    // whatever index it had.
                    int index = currentList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves newPlaylist's index as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied in every case where the service had a list, so a
                // playing or paused service is shown correctly on the new list.
                newPlaylist.state = audioService.getState();
            }
            // retryCount is reset together with every list handover, as the other handovers in
            // this class do.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * False without the cache service, for a null or empty path, or when the file is missing. The
     * cache service turns the stored name into a full path before the file system is checked.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * False for null and for the one address recorded in lastBadStatusUrl.
     */
    private boolean isUntriedUrl(String url) {
        return url != null && !url.equals(lastBadStatusUrl);
    }

    /**
     * Called from the stream metadata task's listener or directly from onPrepareDialog. It clears
     * the task references first, then on the UI thread closes the progress dialog 3, fills the
     * info fields and opens dialog 2 scrolled to the top.
     */
    void showShoutcastTrackInfo(final AudioItem item, final AudioData metadata) {
        // Clearing the task here keeps the progress dialog's cancel handler from cancelling a task
        // that has already finished.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            // Posting makes the dialog work happen on the UI thread even if the caller is a
            // background thread.
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards dialog 3 instead of only hiding it, so the next
                    // request rebuilds it and runs onPrepareDialog again.
                    removeDialog(3);
                    setShoutcastTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * A known song title goes below the item title after two line breaks. A streamStatus of 0
     * reads as offline, anything else as online. Artist, album and year are blanked so
     * onPrepareDialog hides those rows. Without metadata only the title and description remain.
     */
    private void setShoutcastTrackInfo(AudioItem item, AudioData metadata) {
        String shoutcastText;
        // Compared by reference with AudioData.empty(), so only that instance, or null, counts as
        // no metadata.
        if (metadata != null && metadata != AudioData.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio", song title "Tune": the title becomes "Radio", two line
            // breaks, then "Tune". An empty song title leaves just "Radio".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // Five lines: online or offline, current and unique listeners, peak listeners, maximum
            // listeners and bitrate, each formatted by its string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            // Without metadata the stream section is empty, so onPrepareDialog hides it.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        // Each field is written on both paths, so no value is left over from an earlier track.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Resets the info dialog's scroll offset, so dialog 2 opens at the top.
     */
    void resetTrackInfoScroll() { trackInfoScrollY = 0; }

    /**
     * The same title resource the toolbar uses in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1587860997_94f669ddcf_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the options menu: share becomes an always-visible action or is removed, and refresh
     * is kept only when needRefreshAction is set, in which case a deferred spinner starts now that
     * its item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // showShareAction is initialised to true and not changed in this class.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here, which is what lets startRefreshProgress show the
        // spinner from now on.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts the spinner asked for while the menu did not yet exist, for example one
            // restored from saved state during an expansion.
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and the menu, with false passed as its third
        // argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles the options menu. Shuffle items and repeat items without a playlist still fall
     * through to the base class, because handled is false for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Item ids come from the options menu inflated in onCreateOptionsMenu.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audioplayer_1587860997_94f669ddcf.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Refresh saves the list position first, so restoreListScroll returns to it once the
            // expanded list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            // Shuffle items apply the mode and still pass the item on to the base class.
            case R.id.shuffle_mode_off: {
                Playlist.PlaylistMode shuffle = Playlist.PlaylistMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlaylistMode shuffle = Playlist.PlaylistMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                handled = false;
                break;
            }
            // Repeat items only act with a playlist; without one they go to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                } else {
                    handled = false;
                }
                break;
            // Sends the service's own stop action as a started-service command.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audioplayer_1587860997_94f669ddcf.this,
                            audioService.getClass()));
                }
                break;
            // Prefers the service's now-playing text plus the url of a remote item, then the
            // label of the playlist's current item, then a generic line with the app label.
            case R.id.share:
                String sharingText = "";
                // hasTrack guards the now-playing text; a service without a track falls to the
                // playlist's current item below.
                if (audioService != null && audioService.hasTrack()) {
                    String trackLabel = audioService.getNowPlayingText();
                    if (trackLabel != null && trackLabel.length() > 0 && !trackLabel.equals(getString(R.string.no_track))) {
                        sharingText = getString(R.string.listening_to, trackLabel);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    // Only remote items add their url to the text.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (sharingText.length() > 0) sharingText += " ";
                        sharingText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildTrackLabel already wraps its result in listening_to, so this branch is
                    // not wrapped again.
                    sharingText = buildTrackLabel(playlist.getCurrentItem());
                }

                // Fallback to generic string if we don't have a specific track or stream going yet
                if (sharingText.length() == 0) {
                    sharingText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }

                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
                startActivity(shareIntent);

                break;
            default:
                handled = false;
                break;
        }

        // Unhandled items go to the base class, whose return value is passed on.
        if (handled == false) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up controls and list, restores dialog and title state, then obtains the playlist:
     * loading from the manager, waiting for a manager already at work, or building it directly
     * from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is needed in onStart to register the receivers and in onStop
        // to unregister them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1587860997_94f669ddcf_activity_title);

        // The controls are inflated into the ViewStub at runtime; the buttons below are looked up
        // only after this step.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout with its own id instead of an id assigned by the
            // stub.
            musicControls.setInflatedId(View.NO_ID);

            View view = musicControls.inflate();
            if (view == null) musicControls.setVisibility(View.GONE);
        }

        // Each button routes clicks to onClick, which dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView, because it is used without a null check here
        // and elsewhere.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // The same layout manager is used to save and restore the scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only looked up when the field still holds its -1 default.
        if (appNameId == -1) appNameId = AppInfo.getAppNameId(this);

        boolean needManualUpdate = false;
        // Restores the info dialog's texts and flags, the last title and the refresh state from a
        // recreated instance.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open info dialog, or a lookup still in progress, changes the load below from a
            // one-day limit to 0.
            needManualUpdate = showingTrackInfo;
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");

            // A lookup that was in progress is restored so that onPrepareDialog for dialog 3 can
            // start it again.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) needManualUpdate = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title shown before recreation is put back at once rather than waiting for the
            // service.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // Restored so that a spinner asked for before the menu existed is still started in
            // onCreateOptionsMenu.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is read from every launch intent, so the same request applies again after
        // recreation.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // onCreate resets the flag, so it only becomes true again if some other code sets it.
        needsPlaylistRefresh = false;

        // While the manager is already busy (loading or expanding), no new load is
        // started. Only the expandable flags and the spinner are restored.
        if (!Audioplayer_1587860997_94f669ddcf_PlaylistManager.isLoadingOrExpanding(Audioplayer_1587860997_94f669ddcf.this)) {
            // The track types and files arrays decide whether the manager has to expand the list.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1587860997_94f669ddcf_track_types, R.array.Audioplayer_1587860997_94f669ddcf_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is a day. 0 is passed while a track info dialog is
                // being restored.
                startPlaylistLoad(!showingTrackInfo && !needManualUpdate ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built synchronously with the same name, modes and id
                // expandPlaylist uses, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audioplayer_1587860997_94f669ddcf/playlist_3";
                builder.fromResources(
                        this,
                        R.array.Audioplayer_1587860997_94f669ddcf_track_files,
                        R.array.Audioplayer_1587860997_94f669ddcf_track_titles,
                        R.array.Audioplayer_1587860997_94f669ddcf_track_descriptions,
                        R.array.Audioplayer_1587860997_94f669ddcf_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // This class name id is also used by expandPlaylist.
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed from the arrays; after recreation they were
            // already restored from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable =
                        needRefreshAction = Playlist.isExpandable(this,
                                R.array.Audioplayer_1587860997_94f669ddcf_track_types, R.array.Audioplayer_1587860997_94f669ddcf_track_files);
            }

            // The spinner only reflects expansion, not loading, while the manager is busy.
            if (Audioplayer_1587860997_94f669ddcf_PlaylistManager.isExpanding(Audioplayer_1587860997_94f669ddcf.this)) {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into the content ad layout, and is requested again in onDelayedAdLoad.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display's current rotation is recorded in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive the colours from the toolbar theme;
        // onToolbarSwatchReady later calls it with a real body colour.
        applyToolbarColors(-1);
    }

    /**
     * Retries the banner in the same layout once the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track info lookup and forgets the item. Unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Cleared here, not in onStop, so the reference lasts across a stop and restart of the
        // same instance.
        audioService = null;
        super.onDestroy();
    }

    /**
     * The list position is saved on every pause so restoreListScroll can use it after any return.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();

        // Only set to true in onRetainCustomNonConfigurationInstance, so here it is reset after
        // each pause.
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For an expandable list, reloads what the manager last finished: an EXPANDED status expands
     * again, a SAVED status loads the saved file with a one-day limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // A non-expandable list was fully built in onCreate and needs nothing here.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            // The status lives in the manager, so it reflects work done while this activity was
            // stopped.
            PlaylistStatus status = Audioplayer_1587860997_94f669ddcf_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // Reached only when the status was not EXPANDED, because that case returns above.
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called with the toolbar's swatch colour, or -1 when there is none; a real colour also
     * becomes the controls' background.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
        // With -1 the controls keep their layout background and only the body colour is applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Passes the body colour on, so the accent follows the swatch.
        applyToolbarColors(bodyColor);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Saves the info dialog state, the lookup in progress, the title and the refresh flags for
     * onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only written when a lookup is in progress; onCreate then reads null for the missing key.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is only saved while dialog 2 is showing and its view exists; otherwise
        // onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // All six texts are saved even when the dialog is closed, so reopening it after recreation
        // shows the same info.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // A spinner asked for before the menu existed survives recreation through this flag.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * The request code is the list number given to requestPermissions, 1 for ringtone, 2 for
     * notification sound, 3 for alarm sound, so the type can be chosen here without other state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes other than 1 to 3 belong to the base class.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted or not, so a later result cannot reuse an old track
        // index.
        pendingPermissionWhat = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsWithPermission;
     * if writing is now allowed, the pending ringtone request continues into the storage
     * permission check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other codes only go to the base class.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set; a cancelled or finished request has reset them to
                // -1.
                if (pendingPermissionWhat != -1 && pendingPermissionArg != -1) {
                    setRingtoneWithPermission(pendingPermissionWhat, pendingPermissionArg);
                }
            } else {
                // If permission is denied clear out the pending request
                pendingPermissionWhat = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Explains why writing system settings is needed and, on OK, opens the system screen for this
     * package. Cancel, dismissal or any other button drops the pending request.
     */
    private void requestWriteSettingsWithPermission(final int whichList, int trackIndex) {
        pendingPermissionWhat = whichList;
        pendingPermissionArg = trackIndex;

        // The pending values are stored before the dialog opens, so onActivityResult can pick them
        // up when the settings screen returns.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the settings page for this app rather than a
                        // general list.
                        intent.setData(Uri.parse("package:com.calvonor.ahsanstudio.app354"));
                        // Code 50 is the one onActivityResult checks.
                        startActivityForResult(intent, 50);
                        break;

                    // The negative button falls into default and clears the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionWhat = -1;
                        pendingPermissionArg = -1;
                    }
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionWhat = -1;
                pendingPermissionArg = -1;
            }
        });
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                int id = playlistMode == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleSubmenuItem = submenu.findItem(id);
                if (shuffleSubmenuItem != null) {
                    shuffleSubmenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                // Read through getRepeatMode, so the stored preference decides.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatSubmenuItem = submenu.findItem(id);
                if (repeatSubmenuItem != null) {
                    repeatSubmenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The view is looked up once and cached; onStop does not clear it.
     */
    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeStr);
    }

    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(timeStr);
    }

    /**
     * Saves an expandable playlist not being saved or expanded, cancels cache syncing, unbinds and
     * unregisters all three receivers. View references are dropped so they are looked up again
     * after restart, and the spinner stops.
     */
    @Override
    public void onStop() {
        // Order below: save, stop cache work, unbind both services, unregister receivers, then
        // drop view references.
        super.onStop();

        // Only an expandable list is saved, and not while the manager is already saving or
        // expanding, so two writes do not overlap.
        if (playlistExpandable) {
            if (!Audioplayer_1587860997_94f669ddcf_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled because the task reads the cache service, which is unbound next.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The reference is cleared with the binding, so later cache actions fall back to
        // startService intents.
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheService = null;
        }
        // serviceBinding covers a bind that has not yet connected.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both views are looked up again on next use after a restart.
        trackTitleView = null;
        seekBar = null;

        // Also drops a deferred spinner request.
        stopRefreshProgress();
    }

    /**
     * Reconciles the bound cache service with the files and the player's state in a new
     * CacheSyncTask, in place of one still running.
     */
    void syncCache() {
        // Without the cache service nothing runs; cacheConnection calls this again once the
        // service connects.
        if (audioCacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            // The old task was only asked to cancel; the new one works on the same activity state
            // independently.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Binds both services if needed, registers the three receivers if they are not registered, and
     * refreshes the controls. onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Guards against binding twice while a bind is already connected or in progress.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent playIntent = new Intent("com.calvonor.ahsanstudio.app354.audio.action.START", null,
                    Audioplayer_1587860997_94f669ddcf.this, AudioService.class);
            // Player type 0 goes with the START action, matching the PLAYER_TYPE value used by the
            // play actions in this class.
            playIntent.putExtra("com.calvonor.ahsanstudio.app354.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // audioCacheBound only becomes true on connect, so this guard only prevents rebinding an
        // established connection.
        if (!audioCacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter lists every broadcast AudioServiceReceiver distinguishes.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvonor.ahsanstudio.app354.broadcast.STATE_CHANGED");
            filter.addAction("com.calvonor.ahsanstudio.app354.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calvonor.ahsanstudio.app354.broadcast.POSITION_CHANGED");
            filter.addAction("com.calvonor.ahsanstudio.app354.broadcast.TRACK_CHANGED");
            filter.addAction("com.calvonor.ahsanstudio.app354.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.calvonor.ahsanstudio.app354.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.calvonor.ahsanstudio.app354.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // The filter covers the five replies PlaylistManagerReceiver handles; the saved reply is
        // received but needs no action.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.calvonor.ahsanstudio.app354.Audioplayer_1587860997_94f669ddcf.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.calvonor.ahsanstudio.app354.Audioplayer_1587860997_94f669ddcf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.calvonor.ahsanstudio.app354.Audioplayer_1587860997_94f669ddcf.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.calvonor.ahsanstudio.app354.Audioplayer_1587860997_94f669ddcf.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.calvonor.ahsanstudio.app354.Audioplayer_1587860997_94f669ddcf.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // The controls are refreshed now even if the service is not connected yet;
        // onServiceConnected refreshes them again.
        updatePlaybackUi();
    }

    /**
     * Sets accentColor and iconTint and tints every control with them. -1 means take the colour
     * from the toolbar theme; any other value is used as the accent directly.
     */
    private void applyToolbarColors(int bodyColor) {
        // With -1 and no toolbar theme, the accent keeps its previous value.
        if (bodyColor == -1) {
            int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                bodyColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getStyle(this, toolbarTheme));
                accentColor = bodyColor;
            }
        } else {
            accentColor = bodyColor;
        }

        // Example: body colour passed in, no toolbar theme: accent and icon tint both become that
        // colour. With a theme, the icon tint is the theme's secondary colour, with the accent as
        // fallback.
        iconTint = accentColor;

        // The theme is looked up again because the first lookup only happens in the -1 branch.
        int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconTint = ThemeAttributes.getSecondaryColor(ThemeAttributes.getStyle(this, toolbarTheme), accentColor);
        }

        // Play, pause, previous and next take the accent; shuffle and repeat take the icon tint.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // These tints are the inactive look; the indicator update methods switch to the accent
        // when the mode is on.
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Fills dialog 2 from the stored texts, hiding every section whose text is empty, or for
     * dialog 3 starts the lookup for pendingTrackInfoItem. It runs on each showDialog, so each
     * showing of dialog 3 starts one lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Ids 2 and 3 are the same ones onCreateDialog builds.
        switch (id) {
            case 2:
                // trackInfoView is set when onCreateDialog inflates dialog 2.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows track_has_no_title rather than a blank
                        // line.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // The heading, rule and text of each section are shown or hidden together, so
                    // a section never appears half filled.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restoring the scroll only happens when the description is shown,
                            // since that section makes the view long enough to scroll.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out;
                                // an immediate scrollTo would measure the old content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });

                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // The item comes from pendingTrackInfoItem. A live stream gets stream metadata unless
            // its address is lastBadStatusUrl, in which case only the title is shown. Files get their
            // tags read from the asset or the url. With no item, the progress dialog is just
            // closed.
            case 3: {
                // Taken into a final local so the listeners below can use it after the field
                // changes.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams take the metadata path; everything else reads file tags.
                    if (item.trackType.isLiveStream()) {
                        // Stream metadata is only fetched from addresses that have not failed before
                        if (isUntriedUrl(item.url)) {
                            pendingTrackInfoItem = item;
                            UrlMetadataTask shoutcastTask = new UrlMetadataTask(new UrlMetadataTask.Listener() {
                                @Override
                                public void onShoutcastInfo(AudioData metadata) {
                                    showShoutcastTrackInfo(item, metadata);
                                }
                            });
                            // Kept in trackInfoTask so cancelling the progress dialog can stop it.
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.url});
                            break;
                        }
                        // A stream whose address is lastBadStatusUrl is shown at once with only
                        // title and description, because AudioData.empty() takes the no-metadata
                        // path.
                        showShoutcastTrackInfo(item, AudioData.empty());
                        break;
                    }

                    // Kept so a recreated activity can start the lookup again.
                    pendingTrackInfoItem = item;
                    // Called when the tags are read; it clears the lookup state first, then
                    // switches to the UI thread to close the progress dialog, fill the texts with
                    // the item and the tags, and open dialog 2.
                    TrackInfoTask.TagListener tagListener = new TrackInfoTask.TagListener() {
                        @Override
                        public void onTagsRead(final String album, final String artist, final String year) {
                            // Cleared before posting, so a cancel in between finds no task to
                            // stop.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // uiHandler is used here without the null check the other posts have;
                            // it is final and set at construction.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    };

                    // The asset path is prefixed with folder when set: folder "audio" and
                    // file "a.mp3" give "audio/a.mp3". A lookup restored before the playlist has
                    // loaded again takes the folder every playlist is built with.
                    if (item.isAsset()) {
                        // Assets are read through a file descriptor from the app's own asset
                        // storage.
                        AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.url;
                            // Uses the playlist's folder when a playlist exists, otherwise the
                            // folder a new builder starts with.
                            String folder = playlist != null ? playlist.folder : new Playlist.PlaylistBuilder(this).folder;
                            // A null or empty folder uses the file name alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException for a missing path, handled below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            break;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // Passing null takes the no-metadata path, so album,
                                        // artist, year and stream sections are hidden.
                                        setShoutcastTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            break;
                        }
                    }

                    // Non-asset items read their tags from the url.
                    FileMetadataTask urlTask = new FileMetadataTask(tagListener);
                    trackInfoTask = urlTask;
                    urlTask.execute(new String[]{item.url});
                } else if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds dialog 3 as a cancellable spinner and dialog 2 from the track info layout; other ids
     * go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 3: {
                // Indeterminate, because the lookups report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the running lookup and forgets its item.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task, cancelling does not remove dialog 3 here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            // The dialog's view is built once and kept in trackInfoView, where onPrepareDialog
            // fills it and onSaveInstanceState reads its scroll.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent, since the dialog supplies its own container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a recreation after closing
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Asks the shared checker whether the parent is reachable from this activity, with the
     * "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(Audioplayer_1587860997_94f669ddcf.this, "material");
    }

    /**
     * The class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Makes sure storage writing is allowed before setting a ringtone, notification or alarm sound
     * from trackIndex. Granted: sets it at once. Not granted: asks, using the list number as
     * request code, optionally after explaining.
     */
    private void setRingtoneWithPermission(int whichList, int trackIndex) {
        pendingPermissionWhat = whichList;
        pendingPermissionArg = trackIndex;

        // WRITE_EXTERNAL_STORAGE is checked at runtime; without it the sound is set only after
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain first, then request the permission if the user agrees
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionWhat holds whichList at this point, so it works
                                // as the request code.
                                ActivityCompat.requestPermissions(Audioplayer_1587860997_94f669ddcf.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionWhat);
                                break;

                            // The negative button falls into default and drops the pending
                            // request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionWhat = -1;
                                pendingPermissionArg = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionWhat = -1;
                        pendingPermissionArg = -1;
                    }
                });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        whichList);
            }
        } else {

            // Permission has already been granted
            switch (whichList) {
                // The list numbers map onto RingtoneManager's three sound types.
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Nothing waits any more once the sound has been requested.
            pendingPermissionWhat = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by which; the cancel
     * listener handles back-press and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Checks, in order, external storage, a playlist, a valid index, a non-live item and, for a
     * ringtone, a phone; each failure shows its own toast. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the type.
     */
    private void setRingtoneOrSound(int selectedIndex, int ringtoneType) {
        // External storage is needed to set a ringtone
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;

                // An invalid index leaves selectedItem null and shows the could-not-get-item
                // toast.
                if (playlist.isValidIndex(selectedIndex)) {
                    selectedItem = playlist.getItem(selectedIndex);
                }

                if (selectedItem != null) {
                    // A live stream has no file that could be stored as a sound.
                    if (selectedItem.trackType.isLiveStream()) {
                        // We can't set a ringtone/sound to a radio stream
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // We can't set a ringtone if we are WiFi-only
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The playlist folder is sent with the item so the service can resolve a
                        // relative file name.
                        Intent downloadIntent = new Intent(this, SetRingtoneService.class);
                        downloadIntent.putExtra("com.calvonor.ahsanstudio.app354.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        downloadIntent.putExtra("com.calvonor.ahsanstudio.app354.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        downloadIntent.putExtra("com.calvonor.ahsanstudio.app354.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(downloadIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audioplayer_1587860997_94f669ddcf.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the readable name of one of RingtoneManager's three types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            // The callers in this class only pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return ringtoneTypeName;
    }

    /**
     * Before Android M there is no write-settings permission screen, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        // From M on Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a device
     * without a phone, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)Audioplayer_1587860997_94f669ddcf.this.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringtone options are hidden and refused without telephony, since only calls use a
        // ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the fully mounted state counts; read-only media does not qualify.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Handles row context menu choices: the item id carries the row position and the group id the
     * action. Groups 6, 1, 2, 3 and 4 are the ones onCreateRowContextMenu adds directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;

        // This id is the row position, not a resource id, so it is used as a playlist index below.
        int selectedItem = menuItem.getItemId();
        if (selectedItem != -1) {
            // Group numbers act as action codes; unmatched groups reach the base class.
            switch (menuItem.getGroupId()) {
                // Track info parks the item and opens the progress dialog, whose preparation
                // starts the lookup.
                case 6: { // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null) {
                            // Get the info
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                }
                // Write-settings permission is settled first, storage permission second; list
                // number 1 means ringtone.
                case 1: { // ringtone
                    if (showRingtoneOption) {
                        // With write permission the storage check follows at once; otherwise the
                        // settings screen is shown first.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, selectedItem);
                        } else {
                            requestWriteSettingsWithPermission(1, selectedItem);
                        }
                    }
                    handled = true;
                    break;
                }
                case 2: { // notification sound
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, selectedItem);
                        } else {
                            requestWriteSettingsWithPermission(2, selectedItem);
                        }
                    }
                    handled = true;
                    break;
                }
                case 3: { // alarm sound
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, selectedItem);
                        } else {
                            requestWriteSettingsWithPermission(3, selectedItem);
                        }
                    }
                    handled = true;
                    break;
                }
                // The share text is the item's label built by buildTrackLabel.
                case 4: { // share
                    if (showShareOption) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selectedItem);
                            if (audioItem != null) {
                                // buildTrackLabel wraps even an empty label in listening_to, so
                                // this length check only sees text that is already wrapped.
                                String sharingText = buildTrackLabel(audioItem);

                                // Fallback to generic string if we don't have a specific track or stream going yet
                                if (sharingText.length() == 0) {
                                    sharingText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
                            } else {
                                Toast.makeText(Audioplayer_1587860997_94f669ddcf.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audioplayer_1587860997_94f669ddcf.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                // Queues a download of a cacheable, non-live item and attaches a PendingIntent
                // that plays this row once the file is ready. The play intent carries the playlist
                // id, the manager's action prefix and a PendingIntent that reloads the playlist
                // from the json file.
                case 11: { // download and play when ready
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            // Create a PendingIntent to load the audio at the selected position
                            int uniqueId = RequestCodes.next();
                            Playlist _playlist = playlist;
                            String _itemTitle = audioItem.title;

                            // Create a PendingIntent to load the audio
                            Intent playIntent = new Intent("com.calvonor.ahsanstudio.app354.audio.action.PLAY", null,
                                    Audioplayer_1587860997_94f669ddcf.this, AudioService.class);
                            // Player type 0 matches the value onStart and onClick use.
                            playIntent.putExtra("com.calvonor.ahsanstudio.app354.extra.TRACK_INDEX", selectedItem);
                            playIntent.putExtra("com.calvonor.ahsanstudio.app354.extra.PLAYER_TYPE", 0);
                            if (_playlist != null) {
                                playIntent.putExtra("com.calvonor.ahsanstudio.app354.extra.PLAYLIST_ID", _playlist.id);
                            }
                            // Lets the audio service address this playlist's manager.
                            playIntent.putExtra("com.calvonor.ahsanstudio.app354.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1587860997_94f669ddcf_PlaylistManager.getActionPrefix());
                            if (_itemTitle != null && !_itemTitle.isEmpty()) {
                                playIntent.putExtra("com.calvonor.ahsanstudio.app354.extra.TITLE", _itemTitle);
                            }
                            // The service can fire this to reload the saved playlist if it no
                            // longer holds it when the download ends.
                            Intent loadIntent = Audioplayer_1587860997_94f669ddcf_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1587860997_94f669ddcf_playlist.json");
                            playIntent.putExtra("com.calvonor.ahsanstudio.app354.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // Flags 0 create or reuse a PendingIntent for this request code.
                            final PendingIntent _pendingIntent = PendingIntent.getService(this, uniqueId, playIntent, 0);
                            // The bound service is called directly; otherwise the same url,
                            // auto-play flag and intent go through startService with extras.
                            if (_pendingIntent != null) {
                                // Start loading the audio
                                if (audioCacheService != null) {
                                    // We can use the service directly
                                    audioCacheService.enqueueDownload(audioItem.url, false, true, _pendingIntent);
                                } else {
                                    // We need to create an intent and use startService()
                                    Intent startCacheIntent = new Intent("com.calvonor.ahsanstudio.app354.AudioCache.action.DOWNLOAD",
                                            null, Audioplayer_1587860997_94f669ddcf.this.getApplicationContext(),
                                            AudioCacheService.class);
                                    startCacheIntent.putExtra("com.calvonor.ahsanstudio.app354.extra.FROM_URI", audioItem.url);
                                    startCacheIntent.putExtra("com.calvonor.ahsanstudio.app354.extra.AUTOPLAY", true);
                                    startCacheIntent.putExtra("com.calvonor.ahsanstudio.app354.extra.AUTOPLAY_INTENT", _pendingIntent);

                                    startService(startCacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audioplayer_1587860997_94f669ddcf.this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Download only, with no auto-play intent; the same cacheable, non-live check
                // applies.
                case 12: { // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.trackType.isLiveStream()) {
                            // Without the bound service a started-service intent carries the url
                            // and an AUTOPLAY of false.
                            if (audioCacheService != null) {
                                // We can use the service directly
                                audioCacheService.downloadFile(audioItem.url);
                            } else {
                                // We need to create an intent and use startService()
                                Intent startCacheIntent = new Intent("com.calvonor.ahsanstudio.app354.AudioCache.action.DOWNLOAD",
                                        null, Audioplayer_1587860997_94f669ddcf.this.getApplicationContext(),
                                        AudioCacheService.class);
                                startCacheIntent.putExtra("com.calvonor.ahsanstudio.app354.extra.FROM_URI", audioItem.url);
                                startCacheIntent.putExtra("com.calvonor.ahsanstudio.app354.extra.AUTOPLAY", false);

                                startService(startCacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Cancelling needs the bound cache service; without it the choice does nothing.
                case 13: { // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    handled = true;
                    break;
                }
                // Groups 14 and 15 both play the row.
                case 14:
                case 15: { // play
                    playTrackAt(selectedItem);

                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;
                }
                // Pause only acts on the row that is current in the playlist the service is
                // playing.
                case 16: { // pause
                    // isThisPlaylistPlaying ensures audioService is non-null before the
                    // dereferences below.
                    if (isThisPlaylistPlaying() && playlist.isCurrentIndex(selectedItem)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        // Pause it
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                Audioplayer_1587860997_94f669ddcf.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    handled = true;
                    break;
                }
                // Stop has the same conditions as pause.
                case 17: { // stop
                    if (isThisPlaylistPlaying() && playlist.isCurrentIndex(selectedItem)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        // Stop it
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                Audioplayer_1587860997_94f669ddcf.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    handled = true;
                    break;
                }
                // On the row being played, the service seeks to 0 and the cache's saved position
                // resets. On any other row only the cache's saved position resets, which needs the
                // cache service.
                case 18: { // back to the beginning
                    if (audioService != null && playlist != null) {
                        boolean handledBeginning = false;
                        // Seeking requires that the service is on this list and the row is its
                        // current one.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String url = playlist.getUrl(selectedItem);
                                audioCacheService.setPlaybackPosition(url, 0);
                            }
                            handledBeginning = true;
                        } else if (audioCacheService != null) {
                            String url = playlist.getUrl(selectedItem);
                            audioCacheService.setPlaybackPosition(url, 0);
                            handledBeginning = true;
                        }
                        // Rows redraw only after a reset, so they show the new position.
                        if (handledBeginning) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Deletes the row's cached file directly or, without the bound service, through a
                // DELETE intent.
                case 19: { // delete the cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent eraseIntent = new Intent("com.calvonor.ahsanstudio.app354.AudioCache.action.DELETE",
                                        null, Audioplayer_1587860997_94f669ddcf.this.getApplicationContext(),
                                        AudioCacheService.class);
                                eraseIntent.putExtra("com.calvonor.ahsanstudio.app354.extra.FROM_URI", audioItem.url);
                                startService(eraseIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                default:
                    break;
            }
        }
        // Unmatched groups, and ids of -1, go to the base class.
        if (!handled) {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Tapping a row plays it. Negative positions, which the adapter may report for a row no longer
     * in place, are ignored.
     */
    @Override
    public final void onRowClick(int position) {
        // Guards the index before playTrackAt stores it on the playlist.
        if (position < 0) return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu: each entry uses the row position as its item id and the action
     * as its group id, which onContextItemSelected reads back. Invalid positions get no entries.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu contextMenu, int position) {
        AudioItem item = null;

        // A valid index that still yields a null item gets the generic header and no track info
        // entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);

            // The header shows the track title.
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption) {
                // The ringtone entry also needs telephony, matching the check in
                // setRingtoneOrSound.
                if (hasTelephony()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationOption) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Cache and playback entries depend on the playlist, the player service and the cache
            // service, so all three are passed in.
            AudioListAdapter.addCacheActions(contextMenu, position, playlist, audioService, audioCacheService);
        }
    }

    /**
     * Dispatches control clicks by view id. Play hands the service this playlist and plays its
     * current index; previous and next go through the service only when it is on this list,
     * otherwise they just move the list's index.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int viewId = view.getId();
        // Play replaces whatever list the service held with this one.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audioplayer_1587860997_94f669ddcf.this,
                        audioService.getClass());
                // Without a playlist the index is 0; with one it is the playlist's current index.
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.calvonor.ahsanstudio.app354.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.calvonor.ahsanstudio.app354.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            // Pause is sent even if the service is on another list.
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audioplayer_1587860997_94f669ddcf.this,
                        audioService.getClass());

                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audioplayer_1587860997_94f669ddcf.this,
                        audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go to the service only when it plays this list; otherwise the
            // selection moves without playing.
            if (isThisPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, Audioplayer_1587860997_94f669ddcf.this,
                        audioService.getClass()));
            } else {
                // The index changes locally and the rows redraw to show it.
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audioplayer_1587860997_94f669ddcf.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            // Next uses the MANUAL reason when moving locally.
            if (isThisPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, Audioplayer_1587860997_94f669ddcf.this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audioplayer_1587860997_94f669ddcf.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL turns it on, anything else turns it off, each with a
            // toast.
            Playlist.PlaylistMode shuffleMode = getShuffleMode();
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleMode = Playlist.PlaylistMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    break;
                case SHUFFLE:
                default:
                    shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, adds the url when remote,
     * and wraps it in listening_to. For example title "Song", album "Live" and artist "Band" give
     * "Song (Live, Band)". An untitled item uses its url; with neither, listening_to gets an empty
     * string.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String trackLabel = "";

        // A title is needed for the detailed form; without one the url alone is used.
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String albumText = null;
            String artistText = null;
            String yearText = null;

            albumText = audioItem.album;
            if (albumText == null || albumText.length() == 0) {
                albumText = null;
            }

            artistText = audioItem.artist;
            if (artistText == null || artistText.length() == 0) {
                artistText = null;
            }

            yearText = audioItem.year;
            if (yearText == null || yearText.length() == 0) {
                yearText = null;
            }

            trackLabel = audioItem.title;

            // Parentheses only appear when at least one of album, artist and year is present.
            // Example: album missing, artist "Band", year "1999" give "Song (Band, 1999)".
            if (albumText != null || artistText != null || yearText != null) {
                trackLabel += " (";

                // The parts keep the order album, artist, year, separated by a comma and a space.
                if (albumText != null) {
                    trackLabel += albumText;

                    if (artistText != null) {
                        trackLabel += ", " + artistText;
                    }

                    if (yearText != null) {
                        trackLabel += ", " + yearText;
                    }
                } else if (artistText != null) {
                    trackLabel += artistText;

                    if (yearText != null) {
                        trackLabel += ", " + yearText;
                    }
                } else if (yearText != null) {
                    trackLabel += yearText;
                }

                trackLabel += ")";
            }

            // Remote items add their url after a space, so the shared text carries a link.
            if (audioItem.isRemote()) {
                if (trackLabel.length() > 0) trackLabel += " ";
                trackLabel += audioItem.url;
            }
        } else if (audioItem != null && audioItem.url != null && audioItem.url.length() > 0) {
            // An untitled item with a url is labelled with the url alone.
            trackLabel = audioItem.url;
        }

        // Every result is wrapped in listening_to, even an empty label.
        trackLabel = getString(R.string.listening_to, trackLabel);

        return trackLabel;
    }

    /**
     * Reuses one Toast: a new message replaces the text of the one already shown instead of
     * queuing another. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created on first use with empty text; setText fills in the message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
