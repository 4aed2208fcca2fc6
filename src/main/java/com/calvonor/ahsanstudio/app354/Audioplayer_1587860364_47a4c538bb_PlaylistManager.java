/*
 * Runs playlist jobs on one IntentService worker thread: it loads a playlist file, expands the
 * current playlist with tracks from string-array resources, and saves it. Each step calls
 * setStatus, which keeps the status in memory and also writes it to SharedPreferences, so static
 * helpers such as readStatus can check progress without a service instance. Results go out as
 * local broadcasts that carry the file name, the playlist id or the status name. The static
 * currentPlaylist links the jobs: a successful load or expansion replaces it, and expand and save
 * read it, so a load or setCurrentPlaylist must come first. A cancel arrives through
 * onStartCommand on the main thread and flags the loader and builder that onHandleIntent checks
 * after each job.
 */
package com.calvonor.ahsanstudio.app354;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587860364_47a4c538bb_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.calvonor.ahsanstudio.app354.Audioplayer_1587860364_47a4c538bb.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.calvonor.ahsanstudio.app354.PlaylistManager.extra.";

    /**
     * Used only when a LOAD intent has no max-age extra; createLoadIntent always passes 0, which
     * turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE = 86400000; // 24 Hours

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * The broadcast actions share ACTION_PREFIX and are sent only through LocalBroadcastManager,
     * so receivers must register there to get them.
     */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

    /** Name of the playlist file to load or save. */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; // String

    /**
     * Put on loaded, expanded and error broadcasts to carry the playlist's id.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; // String

    /** Resource id of the string array of track files */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; // int

    /** Resource id of the string array of track titles */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; // int

    /** Resource id of the string array of track descriptions */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; // int

    /** Resource id of the string array of track types */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; // int

    /** Whether the expanded playlist is saved to the given file */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; // boolean

    /**
     * In milliseconds; zero or a negative value turns off the staleness check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; // long

    /**
     * Holds the name() of a PlaylistStatus constant on ERROR and NOT_LOADED broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; // String

    /**
     * SharedPreferences file where setStatus stores the status under the key "STATUS".
     */
    private static final String STATUS_PREF_NAME = "com.calvonor.ahsanstudio.app354.Audioplayer_1587860364_47a4c538bb.PlaylistManager";

    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it, while EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1587860364_47a4c538bb_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Audioplayer_1587860364_47a4c538bb_PlaylistManager");
    }

    /**
     * Max age 0 means the file is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1587860364_47a4c538bb_PlaylistManager.ACTION_LOAD);
        intent.setClass(context, Audioplayer_1587860364_47a4c538bb_PlaylistManager.class);
        intent.putExtra(Audioplayer_1587860364_47a4c538bb_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1587860364_47a4c538bb_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Writes through a PlaylistLoader that wraps the playlist and stores it in the loader field,
     * so a cancel during the save reaches this loader. A success broadcasts PLAYLIST_SAVED; any
     * failure falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty file name skips straight to the error path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            // On success the method returns early, so the error status below is reached only on
            // failure.
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for bad arguments and after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null on every failure path. The status is left as STALE, NOT_FOUND or ERROR_LOADING,
     * or unchanged when the loader ends cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        Playlist loadedPlaylist = null;

        // Kept in the field so onStartCommand and onDestroy can cancel this load from the main
        // thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus error;
            try {
                long age;
                // The time is taken before loading, so age is measured from when the load started.
                // For example, with maxage 86400000 and timestamp 90000000 ms earlier, age
                // 90000000 is greater than maxage, so the playlist is STALE.
                long checktime = System.currentTimeMillis();
                loader.load(this, filename);
                // The ACTION_LOAD handler later reports a cancelled loader as CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return loadedPlaylist;
                }

                age = (checktime - loader.timestamp);
                // A negative age means timestamp lies after checktime. It counts as stale
                // whenever a max age is in force.
                if (maxage > 0 && (age < 0 || age > maxage)) {
                    setStatus(PlaylistStatus.STALE);
                    return loadedPlaylist;
                }

                // A playlist is built only when it is fresh or no max age is in force; the caller,
                // not this method, makes it the current playlist.
                loadedPlaylist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loadedPlaylist);
                return loadedPlaylist;
            } catch (FileNotFoundException e) {
                error = PlaylistStatus.NOT_FOUND;
            } catch (IOException e2) {
                e2.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(error);
        }
        return loadedPlaylist;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sets the field, then persists the value with commit, which writes synchronously, so
     * readStatus sees the new status once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name; readStatus turns it back into a constant with valueOf.
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name is always included, so callers set the failing status before calling this;
     * the file name and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
        return (prefs != null && prefs.contains("STATUS")) ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }

    /**
     * These checks read the stored status rather than the field, so any component with a context
     * can call them.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any onHandleIntent call, and every broadcast
        // helper needs this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is never cancelled. Otherwise the loader is cancelled only while it
        // is running or pending.
        if (!(status == PlaylistStatus.SAVING || loader == null || (!loader.isRunning() && !loader.isPending()))) {
            loader.state = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        // The builder is cancelled only while it is running or pending.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one intent at a time in arrival order.
        if (intent != null) {
            String action = intent.getAction();
            boolean saveAfterExpanding;
            String filename;
            Playlist loadedPlaylist;
            Intent broadcast;
            if (Audioplayer_1587860364_47a4c538bb_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(Audioplayer_1587860364_47a4c538bb_PlaylistManager.EXTRA_FILENAME);
                // With no extra the max age is 24 hours; createLoadIntent passes 0, so that check
                // is off for its loads.
                long maxAge = intent.getLongExtra(Audioplayer_1587860364_47a4c538bb_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audioplayer_1587860364_47a4c538bb_PlaylistManager.DEFAULT_MAX_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                loadedPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a cancel that arrives after the
                // load has finished still reports CANCELLED_LOADING and leaves currentPlaylist
                // unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(Audioplayer_1587860364_47a4c538bb_PlaylistManager.ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful load.
                        currentPlaylist = loadedPlaylist;
                        broadcast.putExtra(Audioplayer_1587860364_47a4c538bb_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcast.putExtra(Audioplayer_1587860364_47a4c538bb_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A failed load without a cancel lands here; the status extra gives the
                    // reason, such as STALE or NOT_FOUND.
                    broadcast = new Intent();
                    broadcast.setAction(Audioplayer_1587860364_47a4c538bb_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(Audioplayer_1587860364_47a4c538bb_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcast.putExtra(Audioplayer_1587860364_47a4c538bb_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (Audioplayer_1587860364_47a4c538bb_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // Expansion starts from currentPlaylist; if it is null the job ends with
                // ERROR_EXPANDING and no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    String currentPlaylistId = loadedPlaylist.id;
                    // The four resource ids are read here and each one is later passed to
                    // getStringArray.
                    int filesResId = intent.getIntExtra(Audioplayer_1587860364_47a4c538bb_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audioplayer_1587860364_47a4c538bb_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audioplayer_1587860364_47a4c538bb_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audioplayer_1587860364_47a4c538bb_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(Audioplayer_1587860364_47a4c538bb_PlaylistManager.EXTRA_FILENAME);
                    saveAfterExpanding = false;
                    // Saving is enabled when the flag is true and the file name is not empty. For
                    // example, a null file name with the flag set still enables it, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!("".equals(filename) || !intent.getBooleanExtra(Audioplayer_1587860364_47a4c538bb_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false))) {
                        saveAfterExpanding = true;
                    }

                    Playlist expandedPlaylist = null;
                    // An earlier CANCEL sets this flag, which stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Kept in the field so a cancel from the main thread can reach the
                            // builder while it works.
                            expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                // Source URL, artwork, description and author come from the current
                                // playlist, so only the tracks come from the resource arrays.
                                expander.sourceUrl = loadedPlaylist.sourceUrl;
                                expander.artwork = loadedPlaylist.artwork;
                                expander.description = loadedPlaylist.description;
                                expander.author = loadedPlaylist.author;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A builder cancelled during the build wins over any result it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(Audioplayer_1587860364_47a4c538bb_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current, so a later SAVE writes the
                            // expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(Audioplayer_1587860364_47a4c538bb_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audioplayer_1587860364_47a4c538bb_PlaylistManager.ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(Audioplayer_1587860364_47a4c538bb_PlaylistManager.EXTRA_FILENAME));
            } else if (Audioplayer_1587860364_47a4c538bb_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread when an intent is delivered, before it is queued for the worker
     * thread. That lets CANCEL act at once while a job is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (Audioplayer_1587860364_47a4c538bb_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Setting the mode to CANCELLED is what the load paths later see through
                    // isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping an IntentService quits its worker looper, so intents still queued
                // behind the current job are dropped.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
