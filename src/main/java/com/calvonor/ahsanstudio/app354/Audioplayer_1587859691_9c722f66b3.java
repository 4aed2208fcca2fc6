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
 * Registers itself as click listener for the transport and mode buttons and as the row click and
 * row context-menu listener of AudioListAdapter, so those events land in onClick, onRowClick and
 * onCreateRowContextMenu.
 */
public class Audioplayer_1587859691_9c722f66b3 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnRowClickListener, AudioListAdapter.OnRowContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance; only isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour of the music controls bar, taken from onToolbarSwatchReady when it
     * supplies one other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether a title may be replaced, and it is
     * saved as StatusText across recreation.
     */
    private String status = null;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy;
     * onServiceDisconnected resets serviceBound but leaves this reference. Most methods check it
     * for null because it is null until the first connection.
     */
    private AudioService playerService;
    private AudioServiceReceiver playerReceiver;
    private boolean cacheBound;
    /**
     * Bound cache service, null before its connection and again after onStop unbinds it. The cache
     * context-menu actions fall back to starting AudioCacheService with an intent while it is
     * null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The one sync run syncCache keeps track of; a new request cancels it first, and onStop
     * cancels and clears it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root of the track-info dialog's layout, inflated when dialog 2 is created; onPrepareDialog
     * fills its children and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text, restored after recreation and reset to 0 each time
     * new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text fields of the track-info dialog, filled by fillTrackInfo and saved in the instance
     * state so a recreated activity can show the same dialog. fillTrackInfo sets album, artist and
     * year to empty strings, so onPrepareDialog hides those rows for freshly fetched info.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog to
     * start the lookup, cleared when the lookup ends or is cancelled, and saved as
     * GettingTrackInfo so a recreated activity repeats the lookup.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup, if any; cancelling the progress dialog and onDestroy both cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The url compared in isUntriedUrl. It is restored and saved under the key "LastBad7Html".
     */
    volatile String lastBadStatusUrl;
    /**
     * True when the resource arrays allow expansion. The playlist then comes through the
     * PlaylistManager service, onRestart may reload or re-expand it, and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both a playlist and the player service exist;
     * onServiceConnected and refreshPlaylistView honour it only after autoPlayTrack.
     */
    private boolean needsAutoPlay;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, non-null only while the options menu keeps it; startRefreshProgress swaps
     * its view for a spinner.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while refreshItem did not yet exist, so onCreateOptionsMenu
     * can start the spinner later; it is also saved across recreation.
     */
    private boolean startProgressOnReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is, or is about to be, on screen; its OK and cancel listeners reset it,
     * and onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. When it matches the service's, onServiceConnected replaces it with
     * the service's own object so both share one current index and state.
     */
    private Playlist playlist;
    private PendingTrackLoad pendingLoad;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, looked up once in onCreate; -1 means not yet looked up. Share
     * texts fall back to the app name.
     */
    int appNameId = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) waiting for a permission step, or -1. Each
     * way through the permission flow, finished or abandoned, puts it back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row the pending sound type applies to, or -1; always set and reset together with
     * pendingRequestCode.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast toast = null;
    /**
     * Tint for the controls and for active mode indicators, replaced by applyToolbarColors from
     * the toolbar theme or swatch.
     */
    private int activeColor = -536870913;
    /**
     * Tint for inactive mode indicators, derived from activeColor in applyToolbarColors.
     */
    private int inactiveColor = -536870913;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True once bindService has been called for the player, before the connection may have
     * arrived. Checking it with serviceBound keeps onStart from binding twice, and onStop unbinds
     * when either flag is set.
     */
    private boolean bindRequested = false;
    /**
     * These flags decide which context-menu entries are added and whether their handlers act;
     * shareActionVisible decides whether the share item stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Blink phase of the elapsed-time label: true while the blink runnable has it hidden.
     */
    private boolean timeHidden = false;
    /**
     * Created with the activity, so it posts to the main thread; metadata callbacks use it to
     * touch dialogs from whatever thread they run on.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row to start playing, from the AutoPlayTrack extra of the launching intent; -1 means none.
     * Whichever of onServiceConnected and refreshPlaylistView first finds both a playlist and a
     * service consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the player service. On connect it refreshes the controls, adopts or hands over the
     * playlist, then starts any pending auto-play track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; the null checks that follow allow for
            // it yielding null.
            Audioplayer_1587859691_9c722f66b3.this.playerService = (AudioService) ((LocalServiceBinder) iBinder).serviceRef.get();
            Audioplayer_1587859691_9c722f66b3.this.serviceBound = true;
            // Runs before the playlist reconciliation below, so the controls first reflect
            // whatever the service already holds.
            Audioplayer_1587859691_9c722f66b3.this.refreshPlayerUi();
            // A service already paused on this playlist makes the elapsed time blink at once, as a
            // Paused broadcast would.
            if (Audioplayer_1587859691_9c722f66b3.this.playerService != null && Audioplayer_1587859691_9c722f66b3.this.isPlayingPlaylist() && Audioplayer_1587859691_9c722f66b3.this.playerService.getState() == AudioService.PlaybackState.Paused) {
                Audioplayer_1587859691_9c722f66b3.this.startTimeBlink();
            }
            if (Audioplayer_1587859691_9c722f66b3.this.playlist != null && Audioplayer_1587859691_9c722f66b3.this.playerService != null) {
                Playlist servicePlaylist = Audioplayer_1587859691_9c722f66b3.this.playerService.getPlaylist();
                // A service with no playlist, or an empty one, is given ours with retries reset and
                // auto-play off, so binding alone never starts sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audioplayer_1587859691_9c722f66b3.this.playerService.setPlaylist(Audioplayer_1587859691_9c722f66b3.this.playlist);
                    Audioplayer_1587859691_9c722f66b3.this.playerService.retryCount = 0;
                    Audioplayer_1587859691_9c722f66b3.this.playerService.setAutoPlay(false);
                } else {
                    // When the service holds a matching playlist, the activity drops its own
                    // object for the service's and points the adapter at it, so both sides share
                    // one current index and state. A non-matching list stays with the service, and
                    // the activity keeps its own.
                    if (Audioplayer_1587859691_9c722f66b3.this.playlist.matches(servicePlaylist)) {
                        Audioplayer_1587859691_9c722f66b3.this.playlist = servicePlaylist;
                        Audioplayer_1587859691_9c722f66b3.this.playerService.retryCount = 0;
                        Audioplayer_1587859691_9c722f66b3.this.playerService.setAutoPlay(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) Audioplayer_1587859691_9c722f66b3.this.recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // autoPlayTrack takes precedence over needsAutoPlay, and both requests are dropped
                // after one runs, so a later reconnect does not restart playback.
                if (Audioplayer_1587859691_9c722f66b3.this.autoPlayTrack >= 0) {
                    Audioplayer_1587859691_9c722f66b3.this.playTrackAt(Audioplayer_1587859691_9c722f66b3.this.autoPlayTrack);
                    Audioplayer_1587859691_9c722f66b3.this.autoPlayTrack = -1;
                    Audioplayer_1587859691_9c722f66b3.this.needsAutoPlay = false;
                } else if (Audioplayer_1587859691_9c722f66b3.this.needsAutoPlay) {
                    Audioplayer_1587859691_9c722f66b3.this.playTrackAt(0);
                    Audioplayer_1587859691_9c722f66b3.this.needsAutoPlay = false;
                }
            }
            // Runs even without a playlist, so the shuffle and repeat icons show the effective
            // modes as soon as the service connects.
            Audioplayer_1587859691_9c722f66b3.this.refreshModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; playerService keeps the old reference until onDestroy.
            Audioplayer_1587859691_9c722f66b3.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audioplayer_1587859691_9c722f66b3.this.cacheService = (AudioCacheService) ((LocalServiceBinder) iBinder).serviceRef.get();
            // The first sync starts only after the two file calls, and syncCache itself returns
            // early while cacheService is null.
            Audioplayer_1587859691_9c722f66b3.this.cacheBound = true;
            Audioplayer_1587859691_9c722f66b3.this.cacheService.setActiveFile("audio_cache.dat");
            Audioplayer_1587859691_9c722f66b3.this.cacheService.preloadFile("Audioplayer_1587859691_9c722f66b3_cache.dat");
            Audioplayer_1587859691_9c722f66b3.this.syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audioplayer_1587859691_9c722f66b3.this.cacheBound = false;
            // Drops pendingLoad together with the binding.
            Audioplayer_1587859691_9c722f66b3.this.pendingLoad = null;
        }
    };
    // Blinks the elapsed time label while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the label between shown and hidden. For example, with timeHidden
            // false the label becomes INVISIBLE and timeHidden turns true, and the next run shows
            // it again. Nothing happens until setCurrentTimeText has found the label.
            if (Audioplayer_1587859691_9c722f66b3.this.currentTimeView != null) {
                TextView view;
                int visibility;
                if (Audioplayer_1587859691_9c722f66b3.this.timeHidden) {
                    view = Audioplayer_1587859691_9c722f66b3.this.currentTimeView;
                    // INVISIBLE keeps the label's space, so the
                    // controls do not shift while it blinks.
                    visibility = View.VISIBLE;
                } else {
                    view = Audioplayer_1587859691_9c722f66b3.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Audioplayer_1587859691_9c722f66b3.this.timeHidden = !Audioplayer_1587859691_9c722f66b3.this.timeHidden;
            }
        }
    });
    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Returns quietly until the service is bound and the seek bar has been looked up.
            if (Audioplayer_1587859691_9c722f66b3.this.playerService != null) {
                if (Audioplayer_1587859691_9c722f66b3.this.seekBar != null) {
                    int position = Audioplayer_1587859691_9c722f66b3.this.playerService.getCurrentPosition();
                    // A position of -1 means the service has none, and the label falls back to
                    // 0:00.
                    if (position != -1) {
                        Audioplayer_1587859691_9c722f66b3.this.seekBar.setProgress(position);
                        Audioplayer_1587859691_9c722f66b3.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audioplayer_1587859691_9c722f66b3.this.seekBar.setProgress(position);
                        Audioplayer_1587859691_9c722f66b3.this.setCurrentTimeText("0:00");
                    }
                    // The update reposts itself only while the service is playing, so the chain
                    // ends on pause or stop; refreshPlayerUi starts it again when playback
                    // resumes.
                    if (Audioplayer_1587859691_9c722f66b3.this.playerService.isPlaying()) {
                        Audioplayer_1587859691_9c722f66b3.this.seekBar.postDelayed(Audioplayer_1587859691_9c722f66b3.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvonor.ahsanstudio.app354.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
        }
    }

    /**
     * Background pass that brings the cache service's per-url records in line with the files on
     * disk and, when the player is bound, with what it is playing. activity must be set before
     * execute, as syncCache does; the Boolean result says whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1587859691_9c722f66b3 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            // Reads the activity's fields directly; both loops also stop early once the task is
            // cancelled.
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                // Both policy checks are taken once per run, so a change in storage state during
                // the loop is not seen until the next run.
                boolean cacheUsable = NetworkPolicy.canUseCachedFiles();
                boolean downloadAllowed = NetworkPolicy.isAllowed();
                // With the player bound, each row's play state is reconciled too; without it, the
                // else branch only checks downloaded flags against the files.
                if (this.activity.playerService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.matches(this.activity.playerService.getPlaylist());
                    // AudioItem.empty() is used when the service plays another list, so no row
                    // matches as current.
                    AudioItem currentItem = playingThisPlaylist ? this.activity.playerService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrent = audioItem.matches(currentItem);
                            // Only urls the cache service already knows are reconciled here; the
                            // others skip to the play-state step below.
                            if (this.activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // A downloaded flag survives only if cached files are usable and
                                // the file exists. Example: a row flagged downloaded whose file
                                // was removed gets the flag cleared and counts as a change.
                                if (cacheItem.downloaded) {
                                    if (!(cacheUsable && this.activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        this.activity.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && this.activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        this.activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed.
                                // Items that are not cacheable and live streams stay queued.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(audioItem.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its live state from the player; this runs
                            // outside the known-url check above. A player that is neither playing
                            // nor paused leaves the row as it is.
                            if (playingThisPlaylist && isCurrent) {
                                if (this.activity.playerService.isPlaying()) {
                                    if (this.activity.playerService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.playerService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same repair of downloaded flags and DOWNLOADED states as above, with no play
                    // states to reconcile.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (this.activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // Flag and file agree, so nothing changes and the row is not
                                    // counted.
                                    if (cacheUsable && this.activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemDownloaded(url, false);
                                } else {
                                    // Only the DOWNLOADED state needs repair here; any other state
                                    // is left alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && this.activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        this.activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the repairs above ran.
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; rows are redrawn only when the run changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean) obj;
            if (!isCancelled() && bool && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for an item: the title, a parenthesised list of the non-empty artist,
     * album and year, and for remote items a space and the url, all wrapped in listening_to.
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; with only
     * album "B" it gives "Song (B)". An item without a title yields its url, and a null item
     * yields an empty string inside listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String str = "";
        if (audioItem != null) {
            String str2 = audioItem.title;
            if (str2 != null && str2.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of the three details is present; a
                // bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(str2);
                    sb.append(" (");
                    String str6 = sb.toString();
                    // Details are joined with ", " in the fixed order artist, album, year,
                    // skipping empty ones.
                    if (!hasArtist) {
                        if (!hasAlbum) {
                            if (hasYear) {
                                StringBuilder sb2 = new StringBuilder();
                                sb2.append(str6);
                                sb2.append(year);
                                str6 = sb2.toString();
                            }
                        } else {
                            StringBuilder sb3 = new StringBuilder();
                            sb3.append(str6);
                            sb3.append(album);
                            str6 = sb3.toString();
                            if (hasYear) {
                                StringBuilder sb4 = new StringBuilder();
                                sb4.append(str6);
                                sb4.append(", ");
                                sb4.append(year);
                                str6 = sb4.toString();
                            }
                        }
                    } else {
                        StringBuilder sb5 = new StringBuilder();
                        sb5.append(str6);
                        sb5.append(artist);
                        str6 = sb5.toString();
                        if (hasAlbum) {
                            StringBuilder sb6 = new StringBuilder();
                            sb6.append(str6);
                            sb6.append(", ");
                            sb6.append(album);
                            str6 = sb6.toString();
                        }
                        if (hasYear) {
                            StringBuilder sb7 = new StringBuilder();
                            sb7.append(str6);
                            sb7.append(", ");
                            sb7.append(year);
                            str6 = sb7.toString();
                        }
                    }
                    StringBuilder sb8 = new StringBuilder();
                    sb8.append(str6);
                    sb8.append(")");
                    str2 = sb8.toString();
                }
                // Remote items end with a space and their url after the title text.
                if (audioItem.isRemote()) {
                    if (str2.length() > 0) {
                        StringBuilder sb9 = new StringBuilder();
                        sb9.append(str2);
                        sb9.append(" ");
                        str2 = sb9.toString();
                    }
                    StringBuilder sb10 = new StringBuilder();
                    sb10.append(str2);
                    sb10.append(audioItem.url);
                    str2 = sb10.toString();
                }
                str = str2;
            } else {
                // Without a title the url alone is used, and an empty or null url leaves the text
                // empty.
                String str7 = audioItem.url;
                if (str7 != null && str7.length() > 0) {
                    str = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{str});
    }

    /**
     * requestCode comes from the menu (1 ringtone, 2 notification, 3 alarm); trackIndex is the row.
     * Both are stored first, because the dialog listeners and onRequestPermissionsResult read them
     * back later.
     */
    private void requestStoragePermission(final int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Any result other than PERMISSION_GRANTED sends the user through the
        // permission flow.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // One listener serves both buttons and branches on which. Positive asks the system
            // with the stored code, so onRequestPermissionsResult later finds both pending values.
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        // Any way out other than the positive button
                        // also drops the pending request.
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audioplayer_1587859691_9c722f66b3.this.pendingRequestCode = -1;
                            Audioplayer_1587859691_9c722f66b3.this.pendingTrackIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audioplayer_1587859691_9c722f66b3.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audioplayer_1587859691_9c722f66b3.this.pendingRequestCode);
                            return;
                        default:
                            Audioplayer_1587859691_9c722f66b3.this.pendingRequestCode = -1;
                            Audioplayer_1587859691_9c722f66b3.this.pendingTrackIndex = -1;
                            return;
                    }
                }
            };
            // After an earlier denial a rationale dialog comes first; otherwise the system prompt
            // is shown directly. Either way the method returns here and the sound is set from
            // onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audioplayer_1587859691_9c722f66b3.this.pendingRequestCode = -1;
                        Audioplayer_1587859691_9c722f66b3.this.pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }
        // Permission already held: the sound is set at once, and the pending values are cleared
        // because no callback will read them. A code other than 1 to 3 sets nothing.
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Sends a LOAD request for the saved playlist file to the PlaylistManager service, with j as
     * the maximum age in milliseconds; onCreate passes 0 while track info is being restored and a
     * day otherwise. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter makes the receiver expand the playlist from resources.
     */
    private void loadPlaylistIfStale(long j) {
        Intent intent = new Intent("com.calvonor.ahsanstudio.app354.Audioplayer_1587859691_9c722f66b3.PlaylistManager.action.LOAD", null, this, Audioplayer_1587859691_9c722f66b3_PlaylistManager.class);
        intent.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.FILENAME", "Audioplayer_1587859691_9c722f66b3_playlist.json");
        intent.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
    }

    /**
     * Called by the metadata listeners, possibly off the main thread, so the dialog work is posted
     * to handler. The task and pending item are cleared first, so a save in between does not store
     * the item and restart the lookup. The posted steps remove the progress dialog, fill the
     * fields, start at the top and open dialog 2, whose onPrepareDialog reads the fields.
     */
    void showTrackInfo(final AudioItem audioItem, final AudioData audioData) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audioplayer_1587859691_9c722f66b3.this.removeDialog(3);
                    Audioplayer_1587859691_9c722f66b3.this.fillTrackInfo(audioItem, audioData);
                    Audioplayer_1587859691_9c722f66b3.this.trackInfoScrollY = 0;
                    Audioplayer_1587859691_9c722f66b3.this.showingTrackInfo = true;
                    Audioplayer_1587859691_9c722f66b3.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Sets the track-info fields for one item. Stream data is used only when it is not the
     * AudioData.empty() object, compared by identity. Example: item title "Live" with song title
     * "Now" gives "Live", two line separators, then "Now"; an empty song title leaves just "Live".
     */
    private void fillTrackInfo(AudioItem audioItem, AudioData audioData) {
        String str;
        if (audioData != null && audioData != AudioData.empty()) {
            String property = System.getProperty("line.separator");
            this.trackInfoTitle = audioData.getSongTitle().length() > 0 ? audioItem.title + property + property + audioData.getSongTitle() : audioItem.title;
            StringBuilder sb = new StringBuilder();
            // The stream block has five lines: online or offline status (any non-zero streamStatus
            // counts as online), current and unique listeners, peak listeners, maximum listeners
            // and bitrate.
            sb.append(getString(audioData.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(property);
            sb.append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(audioData.currentListeners), Integer.valueOf(audioData.uniqueListeners)}));
            sb.append(property);
            sb.append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(audioData.peakListeners)}));
            sb.append(property);
            sb.append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(audioData.maxListeners)}));
            sb.append(property);
            sb.append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(audioData.bitrate)}));
            str = sb.toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            str = "";
        }
        this.trackInfoShoutcast = str;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Tints the shuffle button with activeColor in SHUFFLE mode and inactiveColor otherwise.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (playlistMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, redraws the indicator,
     * saves the mode under PLAYLIST_MODE and shows str as a toast when it is not empty; menu
     * callers pass null and get no toast.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String str) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            // Choosing SHUFFLE reshuffles even when the list is already shuffled.
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.playerService != null ? this.playerService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameOrder reports an order
                // different from the activity's list; with no local list it is always reshuffled.
                boolean needsShuffle = this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true;
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Saved by enum name; getSavedShuffleMode reads it back with valueOf.
                edit.putString("PLAYLIST_MODE", playlistMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Picks icon and tint for the repeat mode: the repeat-one icon for ONE_TRACK, active tint for
     * ONE_TRACK and ALL_TRACKS, inactive tint for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the mode to the service and to the activity's playlist, redraws the indicator, saves
     * it under REPEAT_MODE and toasts str when it is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (this.playerService != null) {
            this.playerService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Shows an OK/Cancel dialog with the same click listener on both buttons, so the listener must
     * branch on which. The cancel listener covers back and other ways of cancelling, which press
     * neither button.
     */
    private void showConfirmDialog(final String str, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play or pause is shown. Pause appears only while the service plays our list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        // Buttons are looked up on first use and then cached in the fields.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with the cache service bound, a non-empty name and an existing file at the path
     * the service gives for that name. It touches the disk, and CacheSyncTask calls it from its
     * background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Null urls always yield false. Otherwise true unless the url equals lastBadStatusUrl.
     */
    private boolean isUntriedUrl(String str) {
        return str != null && !str.equals(this.lastBadStatusUrl);
    }

    /**
     * Stores the pending sound type and row, then asks the user to allow system-setting changes.
     * OK opens the system screen for this package with request code 50, and onActivityResult moves
     * on to requestStoragePermission once writing is allowed; any other way out drops the pending
     * values.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audioplayer_1587859691_9c722f66b3.this.pendingRequestCode = -1;
                        Audioplayer_1587859691_9c722f66b3.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.calvonor.ahsanstudio.app354"));
                        Audioplayer_1587859691_9c722f66b3.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audioplayer_1587859691_9c722f66b3.this.pendingRequestCode = -1;
                        Audioplayer_1587859691_9c722f66b3.this.pendingTrackIndex = -1;
                        return;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audioplayer_1587859691_9c722f66b3.this.pendingRequestCode = -1;
                Audioplayer_1587859691_9c722f66b3.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Decides whether a newly loaded or expanded playlist goes to the service. As
     * PlaylistManagerReceiver calls it, this.playlist is already the new list. A service list that
     * neither has the same content nor matches the new list is left alone; otherwise the new list
     * takes the service's state, and, when the content differs, its current index too.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.contentEquals(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carries the service's position across. The service list's index is kept if
                    // its item is still the service's current item; otherwise the current item is
                    // looked up in the new list, first as an item, then by url. Example: index -1
                    // with the current item at row 5 of the new list gives 5. An index the new
                    // list cannot hold is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.playerService.getCurrentItem())) {
                        AudioItem currentItem = this.playerService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached for any service list not skipped above, including one with the same
                // content.
                newPlaylist.state = this.playerService.getState();
            }
            // Reached when the service has no playlist, when it holds our current list, or when it
            // holds a match of the new one. The retry count is reset, so the new list starts with a
            // fresh retry budget.
            this.playerService.setPlaylist(newPlaylist);
            this.playerService.retryCount = 0;
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private void showToast(String str) {
        if (str == null || str.length() <= 0) {
            return;
        }
        // Created with empty text on first use; setText then replaces the message each time.
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(str);
            this.toast.show();
        }
    }

    /**
     * color is the active colour, or -1 to take the primary colour of the toolbar theme. With no
     * theme, activeColor keeps its previous value. inactiveColor starts equal to activeColor and
     * is replaced by the theme's secondary colour when a theme exists.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeAttributes.getPrimaryColor(ThemeAttributes.getStyle(this, toolbarTheme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getStyle(this, toolbarTheme), this.activeColor);
        }
        // Play, pause, previous, next, the title and both time labels take activeColor; the mode
        // indicators take inactiveColor until updateShuffleIndicator and updateRepeatIndicator
        // tint them by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.activeColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_total);
        if (textView2 != null) {
            textView2.setTextColor(this.activeColor);
        }
    }

    /**
     * soundType must be TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, because getSoundTypeName
     * throws for any other value. Checks run in order: storage mounted, playlist present, valid
     * index, not a live stream, telephony for ringtones. Each failure shows its own long toast.
     */
    private void setAsSound(int trackIndex, final int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                // An out-of-range index gives null and ends at the could-not-get-item toast.
                AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // Hands the item, the playlist folder and the sound type to
                        // SetRingtoneService; its RINGTONE_SET and ERROR broadcasts are what
                        // ringtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.calvonor.ahsanstudio.app354.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.calvonor.ahsanstudio.app354.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.calvonor.ahsanstudio.app354.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * The label is looked up on first use and cached.
     */
    private void setTotalTimeText(String str) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(str);
        }
    }

    /**
     * Starts row i through the service. The row is taken from the adapter, and with no such row or
     * no service nothing is sent, though the playlist's current index has already moved. The
     * service gets this playlist with retries reset and auto-play off, then a play intent carrying
     * the index.
     */
    private void playTrackAt(int i) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }
        AudioItem audioItem = null;
        AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if (audioListAdapter != null) {
            audioItem = audioListAdapter.getItem(i);
        }
        if (audioItem != null && this.playerService != null) {
            this.playerService.setPlaylist(this.playlist);
            this.playerService.retryCount = 0;
            this.playerService.setAutoPlay(false);
            Intent intent2 = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
            intent2.putExtra("com.calvonor.ahsanstudio.app354.extra.TRACK_INDEX", i);
            startService(intent2);
            // Clearing the cached title view makes refreshPlayerUi replace the title with the
            // service's now-playing text.
            this.trackTitleView = null;
            // When not yet bound, the same intent is used to bind, and onServiceConnected
            // refreshes the controls; otherwise they are refreshed now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent2, this.playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String str) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(str);
        }
    }

    /**
     * Returns "audio_event", built from the lowercased activity type.
     */
    private static String getEventName() {
        StringBuilder sb = new StringBuilder();
        sb.append("Audio".toLowerCase());
        sb.append("_event");
        return sb.toString();
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int i) {
        switch (i) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(i)));
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * status is updated even when the title view is missing, so the text survives in saved state
     * and later title checks see it.
     */
    private void setTrackTitle(String str) {
        this.status = str;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(str);
        }
    }

    /**
     * Asks the PlaylistManager service to build the playlist again from the four resource arrays
     * and save the result. Before sending, a playlist with the same name, source, id and effective
     * modes as in onCreate, but without the arrays, is set as the manager's current playlist. The
     * refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.calvonor.ahsanstudio.app354.Audioplayer_1587859691_9c722f66b3.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1587859691_9c722f66b3_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audioplayer_1587859691_9c722f66b3/playlist_0";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.playlistMode = getEffectiveShuffleMode();
        playlistBuilder.repeatMode = getEffectiveRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audioplayer_1587859691_9c722f66b3_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1587859691_9c722f66b3_track_files);
        intent.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1587859691_9c722f66b3_track_titles);
        intent.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1587859691_9c722f66b3_track_descriptions);
        intent.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1587859691_9c722f66b3_track_types);
        intent.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.FILENAME", "Audioplayer_1587859691_9c722f66b3_playlist.json");
        intent.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first call and afterwards points it at the current playlist, then
     * scrolls to the saved row. With a playlist and a service, a pending auto-play request starts
     * only when the service is stopped, or paused on a different list. Example: a service paused
     * on this same list is left alone, yet autoPlayTrack is still reset to -1.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1587859691_9c722f66b3));
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            if (this.playlist != null && this.playerService != null) {
                boolean startPlayback = false;
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.matches(this.playerService.getPlaylist());
                    if (this.playerService.isStopped() || (this.playerService.isPaused() && !samePlaylist)) {
                        startPlayback = true;
                    }
                    if (startPlayback) {
                        playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.needsAutoPlay) {
                    boolean samePlaylist = this.playlist.matches(this.playerService.getPlaylist());
                    if (this.playerService.isStopped() || (this.playerService.isPaused() && !samePlaylist)) {
                        startPlayback = true;
                    }
                    if (startPlayback) {
                        playTrackAt(0);
                    }
                } else {
                    // No auto-play was requested, so needsAutoPlay is left unchanged.
                    return;
                }
                this.needsAutoPlay = false;
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list position lives in
     * getPreferences, the per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.calvonor.ahsanstudio.app354.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved mode wins. getSavedRepeatMode returns OFF when nothing is stored, so the playlist
     * and service fallbacks apply only when getPrefs yields null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
        if (savedRepeatMode == null) {
            savedRepeatMode = this.playlist != null ? this.playlist.repeatMode : this.playerService != null ? this.playerService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return savedRepeatMode;
    }

    /**
     * Same order as the repeat mode: saved value (SEQUENTIAL by default), then playlist, then
     * service.
     */
    private Playlist.PlaylistMode getEffectiveShuffleMode() {
        Playlist.PlaylistMode savedShuffleMode = getSavedShuffleMode();
        if (savedShuffleMode == null) {
            savedShuffleMode = this.playlist != null ? this.playlist.playlistMode : this.playerService != null ? this.playerService.getPlaylistMode() : Playlist.PlaylistMode.SEQUENTIAL;
        }
        return savedShuffleMode;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.PlaylistMode getSavedShuffleMode() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        return playlistMode;
    }

    /**
     * Scrolls to the row saved by saveListState; with nothing saved it goes to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int i = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's state and current index.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.state.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Resets the seek bar and elapsed label to the start; the bar is looked up again if onStop
     * cleared it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Gate for most UI updates: true only when the service is bound and holds a playlist matching
     * the activity's.
     */
    private boolean isPlayingPlaylist() {
        return this.playerService != null && this.playlist != null && this.playlist.matches(this.playerService.getPlaylist());
    }

    /**
     * Before API 23 apps need no runtime grant to change system settings, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        boolean z;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            z = false;
        } else {
            z = true;
        }
        return z;
    }

    private void startTimeBlink() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the spinner in place of the refresh item. When the menu has not been built yet the
     * request is remembered in startProgressOnReady, and onCreateOptionsMenu starts it.
     */
    private void startRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressOnReady = false;
        } else {
            this.startProgressOnReady = true;
        }
    }

    /**
     * Removes the spinner and drops any remembered request.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.startProgressOnReady = false;
    }

    /**
     * Brings the controls in line with the service. The seek bar is looked up on every call
     * because onStop clears it. When the service plays this playlist the bar takes the track's
     * duration and position, the times and title are set, the once-a-second updater starts while
     * playing and a seek listener is attached; otherwise every control returns to idle with the
     * no_track title.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.playerService != null && isPlayingPlaylist()) {
                String string;
                this.seekBar.setEnabled(true);
                if (this.playerService.hasTrack()) {
                    this.seekBar.setMax(this.playerService.getDuration());
                    // The title is replaced only when the view is not cached, nothing was set, or
                    // no_track is showing, so text set by a now-playing broadcast stays.
                    if (this.trackTitleView == null || this.status == null || this.status.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.playerService.getNowPlayingText());
                    }
                    int position = this.playerService.getCurrentPosition();
                    String str = "0:00";
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        str = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    setCurrentTimeText(str);
                    int duration = this.playerService.getDuration();
                    if (duration != -1) {
                        string = TimeFormatter.format(duration);
                    } else {
                        string = "0:00";
                    }
                    setTotalTimeText(string);
                    if (this.playerService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                        // Only user drags seek; progress set by the updater arrives with fromUser
                        // false and is ignored here.
                        if (z && Audioplayer_1587859691_9c722f66b3.this.playerService != null) {
                            if (Audioplayer_1587859691_9c722f66b3.this.isPlayingPlaylist()) {
                                Audioplayer_1587859691_9c722f66b3.this.playerService.seekTo(i);
                            }
                            Audioplayer_1587859691_9c722f66b3.this.setCurrentTimeText(TimeFormatter.format(i));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.playerService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is passed through the manager's static current-playlist slot, since the SAVE
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.calvonor.ahsanstudio.app354.Audioplayer_1587859691_9c722f66b3.PlaylistManager.action.SAVE", null, this, Audioplayer_1587859691_9c722f66b3_PlaylistManager.class);
        intent.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.FILENAME", "Audioplayer_1587859691_9c722f66b3_playlist.json");
        Audioplayer_1587859691_9c722f66b3_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Redraws both mode icons from the effective modes, so saved preferences win over list and
     * service values.
     */
    private void refreshModeIndicators() {
        updateShuffleIndicator(getEffectiveShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }

    /**
     * Stops blinking and forces the label visible, so a stop in the hidden phase does not leave it
     * invisible; nothing happens before the label has been looked up.
     */
    void stopTimeBlink() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the track info at the top, as showTrackInfo does, before dialog 2 is shown.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    @Override
    public final void onRowClick(int i) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (i < 0) {
            return;
        }
        playTrackAt(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id is the row index, which
     * onContextItemSelected reads back. The header title and track-info entry need a non-null
     * item, and the ringtone entry also needs telephony. AudioListAdapter.addCacheActions adds the
     * rest, and the switch in onContextItemSelected handles groups 11 to 19.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu contextMenu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem b = this.playlist.getItem(i);
            if (b != null) {
                contextMenu.setHeaderTitle(b.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
            AudioListAdapter.addCacheActions(contextMenu, i, this.playlist, this.playerService, this.cacheService);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1587859691_9c722f66b3_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings screen. Its result code is ignored and canWrite is checked
     * again; when writing is now allowed and a sound type and row are pending, the flow moves on
     * to the storage permission, otherwise the pending values are dropped.
     */
    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(i, i2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches taps on the control bar by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the service this playlist with retries reset and plays its current
                // row, or row 0 without a list. Without a bound service the tap does nothing.
                if (this.playerService != null) {
                    this.playerService.setPlaylist(this.playlist);
                    this.playerService.retryCount = 0;
                    Intent intent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
                    intent.putExtra("com.calvonor.ahsanstudio.app354.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.calvonor.ahsanstudio.app354.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            } else if (id == R.id.pause) {
                if (this.playerService != null) {
                    startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.stop) {
                if (this.playerService != null) {
                    startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next go to the service; otherwise
                // only the list's current row moves and the rows are redrawn, with no sound.
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.playerService.getPreviousAction(), null, this, this.playerService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.playerService.getNextAction(), null, this, this.playerService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getEffectiveShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch (getEffectiveRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Routes a context-menu choice by group id, with the item id as row index. An item id of -1
     * and unknown groups go to the superclass; every handled group returns true even when it did
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Sound entries first need permission to write system settings, then storage
            // permission, and only then reach setAsSound.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // Shares the row's text through ACTION_SEND; the app name fills in when the text
                // is empty.
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String buildNowPlayingText = buildNowPlayingText(audioItem);
                            if (buildNowPlayingText.length() == 0) {
                                buildNowPlayingText = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameId)});
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, buildNowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Track info remembers the item and opens the progress dialog, whose onPrepareDialog
            // starts the lookup.
            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Download and then play. A PendingIntent that plays this row in AudioService,
            // carrying the playlist id, the manager's action prefix, the title and a second
            // PendingIntent that reloads the saved playlist, goes along with the download. Each
            // PendingIntent gets its own code from RequestCodes.next().
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    // Groups 11 and 12 only apply to cacheable items that are not live streams.
                    if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = item.title;
                        Intent intent2 = new Intent("com.calvonor.ahsanstudio.app354.audio.action.PLAY", null, this, AudioService.class);
                        intent2.putExtra("com.calvonor.ahsanstudio.app354.extra.TRACK_INDEX", itemId);
                        intent2.putExtra("com.calvonor.ahsanstudio.app354.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent2.putExtra("com.calvonor.ahsanstudio.app354.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent2.putExtra("com.calvonor.ahsanstudio.app354.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1587859691_9c722f66b3_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent2.putExtra("com.calvonor.ahsanstudio.app354.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1587859691_9c722f66b3_PlaylistManager.createLoadIntent(this, "Audioplayer_1587859691_9c722f66b3_playlist.json");
                        intent2.putExtra("com.calvonor.ahsanstudio.app354.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, intent2, 0);
                        if (service != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise AudioCacheService is started with a DOWNLOAD intent
                            // carrying the same autoplay PendingIntent.
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(item.url, false, true, service);
                            } else {
                                Intent intent3 = new Intent("com.calvonor.ahsanstudio.app354.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.calvonor.ahsanstudio.app354.extra.FROM_URI", item.url);
                                intent3.putExtra("com.calvonor.ahsanstudio.app354.extra.AUTOPLAY", true);
                                intent3.putExtra("com.calvonor.ahsanstudio.app354.extra.AUTOPLAY_INTENT", service);
                                startService(intent3);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, through the bound service or, when unbound, a DOWNLOAD intent with
            // autoplay off.
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent intent4 = new Intent("com.calvonor.ahsanstudio.app354.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent4.putExtra("com.calvonor.ahsanstudio.app354.extra.FROM_URI", item.url);
                            intent4.putExtra("com.calvonor.ahsanstudio.app354.extra.AUTOPLAY", false);
                            startService(intent4);
                        } else {
                            this.cacheService.downloadFile(item.url);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the choice is ignored.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.url);
                    }
                }
                break;
            // Both groups start the row through playTrackAt.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only to the row currently played from this list; retries are
            // reset and auto-play turned off first.
            case 16:
                if (this.playerService != null && this.playlist != null) {
                    if (this.playlist.matches(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.playerService.retryCount = 0;
                        this.playerService.setAutoPlay(false);
                        startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
                    }
                }
                break;
            case 17:
                if (this.playerService != null && this.playlist != null) {
                    if (this.playlist.matches(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.playerService.retryCount = 0;
                        this.playerService.setAutoPlay(false);
                        startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                    }
                }
                break;
            // Restart from the beginning: the playing row is sought to 0, and the row's saved
            // position in the cache service is reset to 0; rows are redrawn when anything changed.
            case 18:
                if (this.playerService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.playerService.retryCount = 0;
                        this.playerService.setAutoPlay(false);
                        this.playerService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setPlaybackPosition(this.playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setPlaybackPosition(this.playlist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService == null) {
                            Intent intent7 = new Intent("com.calvonor.ahsanstudio.app354.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent7.putExtra("com.calvonor.ahsanstudio.app354.extra.FROM_URI", item.url);
                            startService(intent7);
                        } else {
                            this.cacheService.deleteCachedFile(item.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds the screen and picks the playlist source. Controls are inflated before the buttons
     * are looked up, saved state is restored and the AutoPlayTrack extra is read. A playlist the
     * manager is still loading or expanding arrives later by broadcast; an expandable one is
     * loaded from its saved file; any other is built from resources at once and shown.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean restoringTrackInfo;
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1587859691_9c722f66b3_activity_title);
        // The controls live in a ViewStub, which must be inflated before their views can be found.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its adapter's content, so RecyclerView can skip
        // full relayouts when items change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }
        // Restores the dialog, title and refresh-spinner fields saved by onSaveInstanceState.
        if (bundle != null) {
            // restoringTrackInfo: track info was showing or still loading before recreation. It
            // selects the load age below.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadStatusUrl = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.status = bundle.getString("StatusText");
            if (this.status != null) {
                setTrackTitle(this.status);
            }
            this.startProgressOnReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.needsAutoPlay = false;
        // While the manager is busy the list arrives later through PlaylistManagerReceiver. Only a
        // fresh start has to work out expandability here, since a recreated activity took it from
        // the bundle. The spinner is shown only for an expansion.
        if (Audioplayer_1587859691_9c722f66b3_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1587859691_9c722f66b3_track_types, R.array.Audioplayer_1587859691_9c722f66b3_track_files);
            }
            if (Audioplayer_1587859691_9c722f66b3_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1587859691_9c722f66b3_track_types, R.array.Audioplayer_1587859691_9c722f66b3_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved playlist is reloaded only when it is older than a day, unless the track info is being restored.
                loadPlaylistIfStale(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built directly from the four resource arrays with the
                // effective modes and shown immediately.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audioplayer_1587859691_9c722f66b3/playlist_0";
                playlistBuilder.fromResources(this, R.array.Audioplayer_1587859691_9c722f66b3_track_files, R.array.Audioplayer_1587859691_9c722f66b3_track_titles, R.array.Audioplayer_1587859691_9c722f66b3_track_descriptions, R.array.Audioplayer_1587859691_9c722f66b3_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.playlistMode = getEffectiveShuffleMode();
                playlistBuilder.repeatMode = getEffectiveRepeatMode();
                playlistBuilder.id = getClass().getName();
                this.playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 takes the active colour from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyToolbarColors(-1);
    }

    /**
     * Creates the managed dialogs: 2 shows track info, 3 is the progress dialog while it loads.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;
        switch (i) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Closing with OK or by cancelling clears showingTrackInfo, so the dialog is not
                // restored after recreation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i2) {
                        Audioplayer_1587859691_9c722f66b3.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audioplayer_1587859691_9c722f66b3.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes dialog 3 so it is built afresh next
                // time; with no task running the cancel does nothing further.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audioplayer_1587859691_9c722f66b3.this.trackInfoTask != null) {
                            Audioplayer_1587859691_9c722f66b3.this.trackInfoTask.cancel(true);
                            Audioplayer_1587859691_9c722f66b3.this.trackInfoTask = null;
                            Audioplayer_1587859691_9c722f66b3.this.pendingItem = null;
                            Audioplayer_1587859691_9c722f66b3.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(i);
                break;
        }
        return dialog;
    }

    /**
     * The refresh item exists only while a refresh action is
     * needed, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share stays pinned as an action with its icon when shareActionVisible is true, otherwise
        // it is removed.
        if (this.shareActionVisible) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressOnReady) {
                startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference; unbinding is left to onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.playerService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; unhandled items and any item returning false here go on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the list position, then rebuilds the playlist from resources through
            // the manager.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat items act only when a playlist exists; otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // The text prefers the service's now-playing text (ignored when it is the no_track
            // string), plus the url for a remote item. Without a current service track it is built
            // from the list's current row, and empty text falls back to listening_to with the app
            // name.
            case R.id.share: {
                String text = "";
                if (this.playerService != null && this.playerService.hasTrack()) {
                    String nowPlaying = this.playerService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.playerService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameId)}) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle items update the mode but report unhandled, so the superclass also sees
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.playerService != null) {
                    startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The scroll position is saved on every pause so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.retaining = false;
    }

    /**
     * Dialog 2 fills the info view from the saved fields; dialog 3 starts the metadata lookup for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            // Each section (artist, album, year, stream data, description) shows its heading, line
            // and text only when its value is non-empty; visibility 8 is GONE and 0 is VISIBLE.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    textView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View findViewById = this.trackInfoView.findViewById(R.id.artist_heading);
                View findViewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (findViewById != null) {
                        findViewById.setVisibility(8);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(8);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(8);
                    }
                } else {
                    if (findViewById != null) {
                        findViewById.setVisibility(0);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(0);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(0);
                    }
                }
                View findViewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                View findViewById4 = this.trackInfoView.findViewById(R.id.album_line);
                TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(8);
                    }
                    if (findViewById4 != null) {
                        findViewById4.setVisibility(8);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(8);
                    }
                } else {
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(0);
                    }
                    if (findViewById4 != null) {
                        findViewById4.setVisibility(0);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(0);
                    }
                }
                View findViewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                View findViewById6 = this.trackInfoView.findViewById(R.id.year_line);
                TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (findViewById5 != null) {
                        findViewById5.setVisibility(8);
                    }
                    if (findViewById6 != null) {
                        findViewById6.setVisibility(8);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(8);
                    }
                } else {
                    if (findViewById5 != null) {
                        findViewById5.setVisibility(0);
                    }
                    if (findViewById6 != null) {
                        findViewById6.setVisibility(0);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(0);
                    }
                }
                View findViewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View findViewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (findViewById7 != null) {
                        findViewById7.setVisibility(8);
                    }
                    if (findViewById8 != null) {
                        findViewById8.setVisibility(8);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(8);
                    }
                } else {
                    if (findViewById7 != null) {
                        findViewById7.setVisibility(0);
                    }
                    if (findViewById8 != null) {
                        findViewById8.setVisibility(0);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(0);
                    }
                }
                View findViewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View findViewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (findViewById9 != null) {
                        findViewById9.setVisibility(8);
                    }
                    if (findViewById10 != null) {
                        findViewById10.setVisibility(8);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(8);
                        return;
                    }
                    return;
                }
                if (findViewById9 != null) {
                    findViewById9.setVisibility(0);
                }
                if (findViewById10 != null) {
                    findViewById10.setVisibility(0);
                }
                if (textView6 != null) {
                    textView6.setText(this.trackInfoDescription);
                    textView6.setVisibility(0);
                    // The saved scroll is applied in a posted runnable, after the new text is in
                    // place; it is applied only when a description is shown.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audioplayer_1587859691_9c722f66b3.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
        // Dialog 3 starts the lookup for pendingItem, choosing online, asset or file metadata by
        // the item's type.
        if (i == 3) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // Live streams are looked up online unless their url equals lastBadStatusUrl. In that
                // case the dialog opens immediately with no stream data.
                if (audioItem.trackType.isLiveStream()) {
                    if (isUntriedUrl(audioItem.url)) {
                        this.pendingItem = audioItem;
                        // Online errors drop the lookup, remove the progress dialog and toast the
                        // error message when there is one.
                        UrlMetadataTask.OnlineMetadataListener onlineListener = new UrlMetadataTask.OnlineMetadataListener() {
                            @Override
                            public final void onError(int i2, final String str) {
                                Audioplayer_1587859691_9c722f66b3.this.pendingItem = null;
                                Audioplayer_1587859691_9c722f66b3.this.trackInfoTask = null;
                                if (Audioplayer_1587859691_9c722f66b3.this.handler != null) {
                                    Audioplayer_1587859691_9c722f66b3.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audioplayer_1587859691_9c722f66b3.this.removeDialog(3);
                                            if (str != null && str.length() > 0) {
                                                Audioplayer_1587859691_9c722f66b3.this.showToast(str);
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public final void onSuccess(final AudioData audioData) {
                                Audioplayer_1587859691_9c722f66b3.this.showTrackInfo(audioItem, audioData);
                            }

                            @Override
                            public final void onUpdate(final int i2) {
                            }
                        };
                        UrlMetadataTask onlineTask = new UrlMetadataTask(onlineListener);
                        this.trackInfoTask = onlineTask;
                        onlineTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    showTrackInfo(audioItem, AudioData.empty());
                    return;
                }
                // Asset and file lookups share one listener; on error it removes the progress
                // dialog and toasts the item's url.
                this.pendingItem = audioItem;
                LocalMetadataListener localListener = new LocalMetadataListener() {
                    @Override
                    public final void onError(int i2, String str) {
                        Audioplayer_1587859691_9c722f66b3.this.trackInfoTask = null;
                        Audioplayer_1587859691_9c722f66b3.this.pendingItem = null;
                        if (Audioplayer_1587859691_9c722f66b3.this.handler != null) {
                            Audioplayer_1587859691_9c722f66b3.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audioplayer_1587859691_9c722f66b3.this.removeDialog(3);
                                    if (audioItem.url != null && audioItem.url.length() > 0) {
                                        Audioplayer_1587859691_9c722f66b3.this.showToast(audioItem.url);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public final void onSuccess(AudioData audioData) {
                        Audioplayer_1587859691_9c722f66b3.this.showTrackInfo(audioItem, audioData);
                    }
                };
                // Assets are read through a file descriptor opened from the playlist folder. For
                // example, folder "audio" and url "a.mp3" open "audio/a.mp3", and an empty folder
                // opens "a.mp3". A lookup restored before the playlist has loaded again takes the
                // folder every playlist is built with.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(localListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String str = audioItem.url;
                        String str2 = this.playlist != null ? this.playlist.folder : new Playlist.PlaylistBuilder(this).folder;
                        String path = str2 != null && !"".equals(str2) ? str2 + "/" + str : str;
                        // openFd throws IOException for a missing asset, which ends the lookup as
                        // an error below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audioplayer_1587859691_9c722f66b3.this.removeDialog(3);
                                    if (audioItem.url != null && audioItem.url.length() > 0) {
                                        Audioplayer_1587859691_9c722f66b3.this.showToast(audioItem.url);
                                    }
                                }
                            });
                        }
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset is read as a file at its
                // url.
                FileMetadataTask fileTask = new FileMetadataTask(localListener);
                this.trackInfoTask = fileTask;
                fileTask.execute(new String[]{audioItem.url});
                return;
            }
            // Without a pending item, as for a progress dialog restored after its lookup ended,
            // the dialog is removed in a posted runnable so showDialog finishes first.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audioplayer_1587859691_9c722f66b3.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the radio items that match the effective shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                MenuItem findItem2 = subMenu.findItem(getEffectiveShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (findItem2 != null) {
                    findItem2.setChecked(true);
                }
            }
        }
        MenuItem findItem3 = menu.findItem(R.id.repeat_mode);
        if (findItem3 != null) {
            SubMenu subMenu2 = findItem3.getSubMenu();
            if (subMenu2 != null) {
                int i = R.id.repeat_mode_off;
                switch (getEffectiveRepeatMode()) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem findItem4 = subMenu2.findItem(i);
                if (findItem4 != null) {
                    findItem4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStoragePermission and set the stored row as that sound type
     * when granted. An empty result counts as denied, and the pending values are cleared after
     * every result, including unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        switch (i) {
            case 1:
                if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, strArr, iArr);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * After a restart, an expandable list is re-expanded when the manager reports EXPANDED. It is
     * reloaded when the status is SAVED and the saved copy is older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus readStatus = Audioplayer_1587859691_9c722f66b3_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and spinner fields that onCreate restores. pendingItem is written
     * only while a lookup is pending, and the scroll offset is read from the dialog only while it
     * shows.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadStatusUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressOnReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.status);
    }

    /**
     * Binds the player with a START intent and the cache service unless already bound or
     * requested, registers the three local receivers once each, then refreshes the controls from
     * whatever service reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.calvonor.ahsanstudio.app354.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calvonor.ahsanstudio.app354.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        // LocalBroadcastManager delivers only broadcasts sent inside this process; each receiver
        // is registered only while its field is null, and onStop clears the fields.
        if (this.playerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvonor.ahsanstudio.app354.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.calvonor.ahsanstudio.app354.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.calvonor.ahsanstudio.app354.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.calvonor.ahsanstudio.app354.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.calvonor.ahsanstudio.app354.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playerReceiver = new AudioServiceReceiver();
            if (this.playerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playerReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.calvonor.ahsanstudio.app354.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.calvonor.ahsanstudio.app354.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.calvonor.ahsanstudio.app354.Audioplayer_1587859691_9c722f66b3.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.calvonor.ahsanstudio.app354.Audioplayer_1587859691_9c722f66b3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.calvonor.ahsanstudio.app354.Audioplayer_1587859691_9c722f66b3.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.calvonor.ahsanstudio.app354.Audioplayer_1587859691_9c722f66b3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.calvonor.ahsanstudio.app354.Audioplayer_1587859691_9c722f66b3.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Reconciles the bound cache service with the files and the player's state in a new
     * CacheSyncTask, in place of one still running.
     */
    void syncCache() {
        if (this.cacheService != null) {
            if (this.cacheTask != null) {
                // cancel(true) may interrupt the old run; its loops also stop on isCancelled.
                this.cacheTask.cancel(true);
            }
            this.cacheTask = new CacheSyncTask();
            this.cacheTask.activity = this;
            this.cacheTask.execute();
        }
    }

    /**
     * Undoes onStart and saves an expandable playlist unless the manager is already saving or
     * expanding it. The sync task is cancelled, both services unbound, receivers unregistered and
     * cached views dropped, so later calls look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audioplayer_1587859691_9c722f66b3_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            // cacheService is cleared with the binding, so cache actions use intents while
            // stopped.
            this.cacheService = null;
        }
        // A completed or still pending bind is undone, and both flags are reset so the next
        // onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.playerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playerReceiver);
            this.playerReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    /**
     * i is the controls' background colour, ignored when -1; i2 goes to applyToolbarColors, where
     * -1 means the toolbar theme's primary colour.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int i2) {
        if (i != -1) {
            this.controlsBackgroundColor = i;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyToolbarColors(i2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from player broadcasts. Every broadcast is ignored unless the service
     * plays this playlist, and TRACK_CHANGED is not acted on.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            // Each state change also resyncs the cache rows. The STATE extra must name a
            // PlaybackState constant, or valueOf throws.
            if ("com.calvonor.ahsanstudio.app354.broadcast.STATE_CHANGED".equals(action)) {
                Audioplayer_1587859691_9c722f66b3.this.syncCache();
                String stringExtra = intent.getStringExtra("com.calvonor.ahsanstudio.app354.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the pause button at once and resets progress, before the
                    // track starts.
                    case Preparing:
                        if (Audioplayer_1587859691_9c722f66b3.this.playerService != null) {
                            Audioplayer_1587859691_9c722f66b3.this.setTrackTitle(Audioplayer_1587859691_9c722f66b3.this.playerService.getNowPlayingText());
                        }
                        Audioplayer_1587859691_9c722f66b3.this.updatePlayPauseButtons(true);
                        Audioplayer_1587859691_9c722f66b3.this.stopTimeBlink();
                        if (Audioplayer_1587859691_9c722f66b3.this.seekBar != null) {
                            Audioplayer_1587859691_9c722f66b3.this.seekBar.setProgress(0);
                        }
                        Audioplayer_1587859691_9c722f66b3.this.setCurrentTimeText("0:00");
                        break;
                    // On stop the title is blanked, except when it already shows no_track.
                    case Stopped:
                        Audioplayer_1587859691_9c722f66b3.this.resetProgress();
                        Audioplayer_1587859691_9c722f66b3.this.updatePlayPauseButtons(false);
                        Audioplayer_1587859691_9c722f66b3.this.stopTimeBlink();
                        if (Audioplayer_1587859691_9c722f66b3.this.status != null && !Audioplayer_1587859691_9c722f66b3.this.status.equals(Audioplayer_1587859691_9c722f66b3.this.getString(R.string.no_track))) {
                            Audioplayer_1587859691_9c722f66b3.this.setTrackTitle("");
                        }
                        break;
                    // Playing reruns refreshPlayerUi, which sets the duration and restarts the
                    // progress updater.
                    case Playing:
                        Audioplayer_1587859691_9c722f66b3.this.refreshPlayerUi();
                        Audioplayer_1587859691_9c722f66b3.this.updatePlayPauseButtons(true);
                        Audioplayer_1587859691_9c722f66b3.this.stopTimeBlink();
                        break;
                    case Paused:
                        Audioplayer_1587859691_9c722f66b3.this.updatePlayPauseButtons(false);
                        Audioplayer_1587859691_9c722f66b3.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audioplayer_1587859691_9c722f66b3.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.calvonor.ahsanstudio.app354.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra counts as 0.
                if (Audioplayer_1587859691_9c722f66b3.this.seekBar != null) {
                    int intExtra = intent.getIntExtra("com.calvonor.ahsanstudio.app354.extra.SEEK_POSITION", 0);
                    Audioplayer_1587859691_9c722f66b3.this.seekBar.setProgress(intExtra);
                    Audioplayer_1587859691_9c722f66b3.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                }
            } else if ("com.calvonor.ahsanstudio.app354.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.calvonor.ahsanstudio.app354.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; a stopped service blanks the title unless no_track is
                // already showing.
                if (stringExtra2 == null || stringExtra2.length() == 0) {
                    stringExtra2 = Audioplayer_1587859691_9c722f66b3.this.getString(R.string.no_track);
                } else if (Audioplayer_1587859691_9c722f66b3.this.playerService != null && Audioplayer_1587859691_9c722f66b3.this.playerService.getState() == AudioService.PlaybackState.Stopped && Audioplayer_1587859691_9c722f66b3.this.status != null && !Audioplayer_1587859691_9c722f66b3.this.status.equals(Audioplayer_1587859691_9c722f66b3.this.getString(R.string.no_track))) {
                    stringExtra2 = "";
                }
                Audioplayer_1587859691_9c722f66b3.this.setTrackTitle(stringExtra2);
            } else if (!"com.calvonor.ahsanstudio.app354.broadcast.TRACK_CHANGED".equals(action) && "com.calvonor.ahsanstudio.app354.broadcast.ERROR".equals(action)) {
                String stringExtra3 = intent.getStringExtra("com.calvonor.ahsanstudio.app354.extra.ERROR_MESSAGE");
                if (stringExtra3 != null) {
                    Audioplayer_1587859691_9c722f66b3.this.setTrackTitle(stringExtra3);
                }
            }
        }
    }

    /**
     * Takes playlists produced by the PlaylistManager service and handles its failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.calvonor.ahsanstudio.app354.Audioplayer_1587859691_9c722f66b3.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist, before it is replaced: the service gets the
                // new list below only when it exists and has no list or one matching the old list.
                if (Audioplayer_1587859691_9c722f66b3.this.playerService == null || Audioplayer_1587859691_9c722f66b3.this.playerService.getPlaylist() != null
                        && !Audioplayer_1587859691_9c722f66b3.this.playerService.getPlaylist().matches(Audioplayer_1587859691_9c722f66b3.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode effectiveRepeatMode = Audioplayer_1587859691_9c722f66b3.this.getEffectiveRepeatMode();
                Playlist.PlaylistMode effectiveShuffleMode = Audioplayer_1587859691_9c722f66b3.this.getEffectiveShuffleMode();
                // Repeat and shuffle modes come from the effective modes rather than from the
                // loaded file.
                Playlist loaded = Audioplayer_1587859691_9c722f66b3_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audioplayer_1587859691_9c722f66b3.this.playlist = loaded;
                    Audioplayer_1587859691_9c722f66b3.this.playlist.repeatMode = effectiveRepeatMode;
                    Audioplayer_1587859691_9c722f66b3.this.playlist.playlistMode = effectiveShuffleMode;
                    Audioplayer_1587859691_9c722f66b3.this.syncServicePlaylist(Audioplayer_1587859691_9c722f66b3.this.playlist);
                    Audioplayer_1587859691_9c722f66b3.this.refreshPlaylistView();
                    Audioplayer_1587859691_9c722f66b3.this.refreshModeIndicators();
                    // A loaded list is saved again straight away.
                    Audioplayer_1587859691_9c722f66b3.this.savePlaylist();
                    if (updateService) {
                        Audioplayer_1587859691_9c722f66b3.this.playerService.setPlaylist(Audioplayer_1587859691_9c722f66b3.this.playlist);
                        Audioplayer_1587859691_9c722f66b3.this.playerService.retryCount = 0;
                    }
                    // Refreshes the controls and resumes blinking if the service is paused on this
                    // list.
                    Audioplayer_1587859691_9c722f66b3.this.refreshPlayerUi();
                    if (Audioplayer_1587859691_9c722f66b3.this.playerService != null && Audioplayer_1587859691_9c722f66b3.this.isPlayingPlaylist() && Audioplayer_1587859691_9c722f66b3.this.playerService.getState() == AudioService.PlaybackState.Paused) {
                        Audioplayer_1587859691_9c722f66b3.this.startTimeBlink();
                    }
                }
                return;
            }
            if ("com.calvonor.ahsanstudio.app354.Audioplayer_1587859691_9c722f66b3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from resources.
                Audioplayer_1587859691_9c722f66b3.this.expandPlaylist();
                return;
            }
            if ("com.calvonor.ahsanstudio.app354.Audioplayer_1587859691_9c722f66b3.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audioplayer_1587859691_9c722f66b3.this.playerService == null || Audioplayer_1587859691_9c722f66b3.this.playerService.getPlaylist() != null
                        && !Audioplayer_1587859691_9c722f66b3.this.playerService.getPlaylist().matches(Audioplayer_1587859691_9c722f66b3.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode effectiveRepeatMode2 = Audioplayer_1587859691_9c722f66b3.this.getEffectiveRepeatMode();
                Playlist.PlaylistMode effectiveShuffleMode2 = Audioplayer_1587859691_9c722f66b3.this.getEffectiveShuffleMode();
                Playlist expanded = Audioplayer_1587859691_9c722f66b3_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audioplayer_1587859691_9c722f66b3.this.playlist = expanded;
                    Audioplayer_1587859691_9c722f66b3.this.playlist.repeatMode = effectiveRepeatMode2;
                    Audioplayer_1587859691_9c722f66b3.this.playlist.playlistMode = effectiveShuffleMode2;
                    Audioplayer_1587859691_9c722f66b3.this.syncServicePlaylist(Audioplayer_1587859691_9c722f66b3.this.playlist);
                    Audioplayer_1587859691_9c722f66b3.this.refreshPlaylistView();
                    Audioplayer_1587859691_9c722f66b3.this.refreshModeIndicators();
                    if (updateService) {
                        Audioplayer_1587859691_9c722f66b3.this.playerService.setPlaylist(Audioplayer_1587859691_9c722f66b3.this.playlist);
                        Audioplayer_1587859691_9c722f66b3.this.playerService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager has no playlist to give.
                Audioplayer_1587859691_9c722f66b3.this.stopRefreshProgress();
                return;
            }
            if (!"com.calvonor.ahsanstudio.app354.Audioplayer_1587859691_9c722f66b3.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.calvonor.ahsanstudio.app354.Audioplayer_1587859691_9c722f66b3.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the spinner; PLAYLIST_SAVED and other
                // statuses change nothing, and a status that is not a PlaylistStatus constant
                // makes valueOf throw.
                String stringExtra = intent.getStringExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING:
                            Audioplayer_1587859691_9c722f66b3.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
