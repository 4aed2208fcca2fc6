package com.calvonor.ahsanstudio.app354;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of one Playlist, one MediaPlayer per item, driven by the PLAY, PAUSE, STOP, NEXT
 * and PREVIOUS intents. The activities bind it for queries and hear of every change through local
 * broadcasts. All state is touched on the main thread.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.calvonor.ahsanstudio.app354.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.calvonor.ahsanstudio.app354.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.calvonor.ahsanstudio.app354.audio.action.STOP";
    private static final String ACTION_NEXT = "com.calvonor.ahsanstudio.app354.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.calvonor.ahsanstudio.app354.audio.action.PREVIOUS";

    private static final String BROADCAST_STATE_CHANGED = "com.calvonor.ahsanstudio.app354.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.calvonor.ahsanstudio.app354.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.calvonor.ahsanstudio.app354.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.calvonor.ahsanstudio.app354.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.calvonor.ahsanstudio.app354.broadcast.ERROR";

    private static final String EXTRA_STATE = "com.calvonor.ahsanstudio.app354.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.calvonor.ahsanstudio.app354.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "com.calvonor.ahsanstudio.app354.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.calvonor.ahsanstudio.app354.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_TRACK_INDEX = "com.calvonor.ahsanstudio.app354.extra.TRACK_INDEX";
    private static final String EXTRA_ERROR_MESSAGE = "com.calvonor.ahsanstudio.app354.extra.ERROR_MESSAGE";
    private static final String EXTRA_PLAYLIST_ID = "com.calvonor.ahsanstudio.app354.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.calvonor.ahsanstudio.app354.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.calvonor.ahsanstudio.app354.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.calvonor.ahsanstudio.app354.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_MANAGER_STATUS = "com.calvonor.ahsanstudio.app354.PlaylistManager.extra.STATUS";

    /** The cache file both activities make active in AudioCacheService; its map is registered under this name. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final int MAX_RETRIES = 3;

    /** The running instance, for the static hooks the playlist managers call. */
    private static volatile AudioService instance;

    /**
     * Automatic re-prepares of the current stream after a player error. Reset when a new item
     * starts; callers reset it to give a fresh budget.
     */
    public int retryCount;

    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private int playerType;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean streaming;
    private final PlayerListener playerListener = new PlayerListener();

    // A PLAY that waits for its playlist to be loaded by a playlist manager.
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    private BroadcastReceiver pendingReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // START or PLAY may arrive here; binding never plays.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new LocalServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            clearPending();
            halt();
            stopSelf();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            if (playlist == null) {
                fail(R.string.error_no_playlist);
            } else {
                if (ACTION_NEXT.equals(action)) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.previous();
                }
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        clearPending();
        halt();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist only; the current item plays on. A replaced list no longer shows a
     * play state.
     */
    public void setPlaylist(Playlist p) {
        if (playlist != null && playlist != p) {
            playlist.state = PlaybackState.Stopped;
        }
        playlist = p;
        if (p != null) {
            p.state = state;
        }
    }

    /** false drops a pending load-then-play request. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            clearPending();
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current item plays from a network URL, not from an asset or a stored copy. */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    /** Milliseconds, or -1 when no player is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, or -1 when no player is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Never null: the current item's title (or url), the awaited title, or "". */
    public String getNowPlayingText() {
        if (currentItem != null) {
            String text = !TextUtils.isEmpty(currentItem.title) ? currentItem.title : currentItem.url;
            return text != null ? text : "";
        }
        if (pendingPlaylistId != null && pendingTitle != null) {
            return pendingTitle;
        }
        return "";
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcaster.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Called by a playlist manager on its worker thread after it has read a saved playlist. If the
     * running service awaits that playlist, it takes it and plays the awaited track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null && service.autoPlay && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    int index = service.pendingTrackIndex;
                    service.clearPending();
                    service.setPlaylist(loaded);
                    service.play(index);
                }
            }
        });
    }

    /**
     * Called by a playlist manager on its worker thread with the playlist it is about to replace
     * by its expanded form. A stopped service drops its copy of that list, so the next activity to
     * bind hands over the fresh one.
     */
    public static void onPlaylistExpanded(final Playlist old) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && old != null && service.state == PlaybackState.Stopped
                        && service.playlist != null && TextUtils.equals(service.playlist.id, old.id)) {
                    service.playlist = null;
                }
            }
        });
    }

    /**
     * A PLAY that names another playlist than the one held, with a PendingIntent that loads it, waits
     * for that load (see onPlaylistLoaded). Any other PLAY plays TRACK_INDEX of the held playlist.
     */
    private void handlePlay(Intent intent) {
        clearPending();
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (playlistId == null || loadIntent == null || (playlist != null && playlistId.equals(playlist.id))) {
            play(index);
            return;
        }
        autoPlay = true;
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        if (pendingTitle != null) {
            sendNowPlayingText(pendingTitle);
        }
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (!TextUtils.isEmpty(prefix)) {
            // The request ends when the manager reports that the playlist could not be loaded.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pendingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent result) {
                    String status = result.getStringExtra(EXTRA_MANAGER_STATUS);
                    if (!result.getAction().endsWith("broadcast.ERROR")
                            || PlaylistStatus.ERROR_LOADING.name().equals(status)
                            || PlaylistStatus.CANCELLED_LOADING.name().equals(status)) {
                        clearPending();
                    }
                }
            };
            broadcaster.registerReceiver(pendingReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearPending();
            sendError(getString(R.string.error_no_playlist));
        }
    }

    private void clearPending() {
        autoPlay = false;
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingTitle = null;
        if (pendingReceiver != null) {
            broadcaster.unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
    }

    /**
     * Plays item index of the held playlist (-1: the playlist's current index). The same item
     * resumes when paused and is left alone while preparing or playing.
     */
    private void play(int index) {
        if (playlist == null) {
            fail(R.string.error_no_playlist);
            return;
        }
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            fail(R.string.error_could_not_get_selected_item);
            return;
        }
        playlist.setCurrentIndex(index);
        if (player != null && AudioItem.areSame(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
                return;
            }
            if (state != PlaybackState.Stopped) {
                return;
            }
        }
        retryCount = 0;
        prepare(item);
    }

    /** Loads item into a new MediaPlayer; it starts when prepared. */
    private void prepare(AudioItem item) {
        releasePlayer();
        boolean changed = !AudioItem.areSame(item, currentItem);
        currentItem = item;
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(playerListener);
        player.setOnCompletionListener(playerListener);
        player.setOnErrorListener(playerListener);
        setState(PlaybackState.Preparing);
        sendNowPlayingText(getNowPlayingText());
        if (changed) {
            Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
            intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
            broadcaster.sendBroadcast(intent);
        }
        try {
            setDataSource(player, item);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            retryOrFail();
        }
    }

    /**
     * Assets open from the playlist's folder. A remote item whose download the cache holds plays
     * from the stored file; any other item plays from its url.
     */
    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist != null ? playlist.folder : null;
            AssetFileDescriptor afd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
            return;
        }
        String stored = getStoredCopy(item.url);
        streaming = stored == null;
        mp.setDataSource(stored != null ? stored : item.url);
    }

    /** The path of the downloaded copy of url in the active audio cache, or null. */
    private static String getStoredCopy(String url) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cache == null || url == null || !cache.isStored(url)) {
            return null;
        }
        String path = cache.getFilePath(url);
        return path.length() > 0 && new File(path).exists() ? path : null;
    }

    private void retryOrFail() {
        if (streaming && currentItem != null && retryCount < MAX_RETRIES) {
            retryCount++;
            prepare(currentItem);
        } else {
            fail(R.string.error_unable_to_start_audio_service);
        }
    }

    /** Plays the next entry of the playlist's play order, or stops at its end. */
    private void playNext() {
        int index = playlist != null ? playlist.getCurrentIndex() : -1;
        if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        int next = playlist != null ? playlist.getCurrentIndex() : -1;
        AudioItem item = playlist != null ? playlist.getItem(next) : null;
        if (item == null || (next == index && getRepeatMode() != Playlist.RepeatMode.ALL_TRACKS)) {
            halt();
            stopIfIdle();
            return;
        }
        retryCount = 0;
        prepare(item);
    }

    private boolean isPrepared() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Releases the player and reports Stopped with no track. */
    private void halt() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        setState(PlaybackState.Stopped);
        sendNowPlayingText("");
    }

    private void fail(int messageId) {
        halt();
        stopIfIdle();
        // Sent after Stopped, so the message stays in the activity's title.
        sendError(getString(messageId));
    }

    private void stopIfIdle() {
        if (pendingPlaylistId == null) {
            stopSelf();
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcaster.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp == player && state == PlaybackState.Preparing) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
                mp.seekTo(0);
                mp.start();
            } else {
                playNext();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Handled here, so onCompletion does not follow.
            if (mp == player) {
                retryOrFail();
            }
            return true;
        }
    }
}
