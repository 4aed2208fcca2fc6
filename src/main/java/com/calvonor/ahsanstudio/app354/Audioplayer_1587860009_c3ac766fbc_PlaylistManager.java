/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the shared playlist with tracks taken from string-array resources, and SAVE
 * writes the shared playlist to a file. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences under "STATUS", so other components can poll progress through the
 * static read helpers. Results go out as local broadcasts carrying the filename, playlist id or
 * status name. The loaded or expanded playlist lives in a static field, so EXPAND and SAVE depend
 * on an earlier successful LOAD or a call to setSharedPlaylist in the same process. CANCEL is
 * caught in onStartCommand on the main thread and flags whatever loader or builder is running.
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

public class Audioplayer_1587860009_c3ac766fbc_PlaylistManager extends IntentService {
    // volatile read/write from multiple threads
    private volatile Playlist.PlaylistLoader loader;
    // volatile read/write from multiple threads
    private volatile Playlist.PlaylistBuilder expander;
    // volatile read/write from multiple threads
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a CANCEL intent on the main thread and read by the worker; nothing here clears
     * it, so once set every later LOAD and EXPAND handled by this instance reports a cancelled
     * outcome.
     */
    private volatile boolean cancelled;
    
    /**
     * Written by a successful LOAD, a successful EXPAND or setSharedPlaylist, and read by EXPAND
     * and SAVE as their input.
     */
    private static Playlist sharedPlaylist;

    /**
     * Intents built here never yield STALE; a LOAD intent that lacks the max-age extra falls back
     * to the 86400000 ms default read in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.calvonor.ahsanstudio.app354.Audioplayer_1587860009_c3ac766fbc.PlaylistManager.action.LOAD", null, context, Audioplayer_1587860009_c3ac766fbc_PlaylistManager.class);
        intent.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.FILENAME", filename);
        // a max age of 0 disables the staleness check
        intent.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Reads the value saved by saveStatusPref and returns UNKNOWN when no entry exists; a stored
     * string that names no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.calvonor.ahsanstudio.app354.Audioplayer_1587860009_c3ac766fbc.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Common prefix of the action and broadcast names used here, for example action.LOAD and
     * broadcast.ERROR.
     */
    public static String getActionPrefix() {
        return "com.calvonor.ahsanstudio.app354.Audioplayer_1587860009_c3ac766fbc.PlaylistManager.";
    }
    
    static void setSharedPlaylist(final Playlist sharedPlaylist) {
        Audioplayer_1587860009_c3ac766fbc_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    public Audioplayer_1587860009_c3ac766fbc_PlaylistManager() {
        super("Audioplayer_1587860009_c3ac766fbc_PlaylistManager");
    }

    /**
     * Returns the playlist, or null on any other outcome. If the loader reports cancelled, the
     * status is not changed and stays LOADING; if it failed, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        PlaylistStatus status = null;
        try {
            // The clock is read before load(), so time spent reading the file does not add to the
            // computed age.
            final long currentTimeMillis = System.currentTimeMillis();
            this.loader.load(this, filename);
            // On cancellation null comes back with the status unchanged; onHandleIntent then sees
            // loader.isCancelled() and records CANCELLED_LOADING.
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            final long diff = currentTimeMillis - this.loader.timestamp;
            // With maxAgeMillis = 86400000, timestamp 1000 and now 86402000, diff is 86401000,
            // which exceeds maxAgeMillis, so the result is STALE. A negative diff (timestamp in the
            // future) is also stale. A maxAgeMillis of 0 or less skips the check.
            if (maxAgeMillis > 0L && (diff < 0L || diff > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            final Playlist playlist = this.loader.createPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException ex) {
            status = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException ex2) {
            ex2.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        // Only reached through one of the catch blocks, so status is never null here.
        this.setStatus(status);
        return null;
    }
    
    private void setStatus(final PlaylistStatus status) {
        // The field and the stored preference are updated together, so broadcasts, which read the
        // field, and the static helpers, which read the preference, report the same value.
        this.saveStatusPref("STATUS", this.status = status);
    }
    
    /**
     * The status extra is read from the field, so callers must call setStatus first; every caller
     * here does so on the line just before.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.calvonor.ahsanstudio.app354.Audioplayer_1587860009_c3ac766fbc.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return Audioplayer_1587860009_c3ac766fbc_PlaylistManager.sharedPlaylist;
    }
    
    /**
     * These helpers read the stored preference on each call, so they report the last status set
     * even when no service instance is running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so broadcaster is set before any
        // send.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While SAVING, the current loader is the one doing the write, so it is left alone and the
        // save is not flagged cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            if (this.loader.isRunning() || this.loader.isPending()) {
                this.loader.state = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.calvonor.ahsanstudio.app354.Audioplayer_1587860009_c3ac766fbc.PlaylistManager.action.LOAD".equals(action)) {
            // Stored before the file is read, so isLoadingOrExpanding returns true for the whole
            // load.
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.FILENAME");
            final long maxAgeMillis = intent.getLongExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A missing or empty filename skips loading and reports ERROR_LOADING through the
            // error broadcast.
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loading and takes precedence over the result: a
                // playlist that did load is dropped and CANCELLED_LOADING is broadcast; a builder
                // cancelled during an earlier EXPAND in this instance also counts.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent loaded = new Intent();
                        loaded.setAction("com.calvonor.ahsanstudio.app354.Audioplayer_1587860009_c3ac766fbc.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is replaced before the broadcast goes out, so receivers
                        // that call getSharedPlaylist get the new playlist.
                        Audioplayer_1587860009_c3ac766fbc_PlaylistManager.sharedPlaylist = playlist;
                        loaded.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.FILENAME", filename);
                        loaded.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcaster.sendBroadcast(loaded);
                    }
                    return;
                }
                // The status extra carries the outcome loadPlaylist left, such as STALE or
                // NOT_FOUND, so receivers can tell why nothing was loaded.
                final Intent notLoaded = new Intent();
                notLoaded.setAction("com.calvonor.ahsanstudio.app354.Audioplayer_1587860009_c3ac766fbc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                notLoaded.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.STATUS", this.status.name());
                notLoaded.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(notLoaded);
                return;
                
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
            }
        }
        else if ("com.calvonor.ahsanstudio.app354.Audioplayer_1587860009_c3ac766fbc.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Copied into a local so this run keeps working on the same playlist after the static
            // field is reassigned below.
            final Playlist sharedPlaylist = Audioplayer_1587860009_c3ac766fbc_PlaylistManager.sharedPlaylist;
            if (sharedPlaylist != null) {
                Playlist expanded = null;
                final String playlistId = sharedPlaylist.id;
                // All four resource ids must be supplied: 0, the default for a missing extra, is
                // not a valid resource id, so getStringArray would throw
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null filename passes this test when the flag is set; savePlaylist then rejects
                // it and reports ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }
                // A CANCEL that arrived before expansion starts stops the run before any resources
                // are read.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, sharedPlaylist.id);
                    return;
                }
                else if (sharedPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The expanded playlist keeps the loaded id, title, description, author,
                        // source URL and artwork. Only the tracks come from the resource arrays.
                        this.expander = new Playlist.PlaylistBuilder(sharedPlaylist.id, sharedPlaylist.title);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.description = sharedPlaylist.description;
                            this.expander.author = sharedPlaylist.author;
                            this.expander.sourceUrl = sharedPlaylist.sourceUrl;
                            this.expander.artwork = sharedPlaylist.artwork;
                            expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A builder cancelled during build() makes the run report CANCELLED_EXPANDING even
                // if build() returned a playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    // AudioService is handed the playlist that was expanded from; the static field
                    // switches to the expanded playlist only afterwards.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(sharedPlaylist);
                    if (expanded != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.calvonor.ahsanstudio.app354.Audioplayer_1587860009_c3ac766fbc.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1587860009_c3ac766fbc_PlaylistManager.sharedPlaylist = expanded;
                        expandedIntent.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcaster.sendBroadcast(expandedIntent);
                    }
                    // Saving runs after the expanded broadcast, so the status moves EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expanded, filename);
                    }
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            // Reached when no playlist has been loaded or set, so no playlist id can be attached
            // to the error.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
        }
        else if ("com.calvonor.ahsanstudio.app354.Audioplayer_1587860009_c3ac766fbc.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever playlist is currently shared; savePlaylist sets SAVING again and
            // reports ERROR_SAVING if that playlist is null.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audioplayer_1587860009_c3ac766fbc_PlaylistManager.sharedPlaylist, intent.getStringExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.FILENAME"));
        }
        else {
            // cancelling is handled in onStartCommand
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL is handled here because onHandleIntent would only see it after the current job
        // finishes; super still queues the intent, and the worker ignores it through the empty
        // else branch.
        if (intent != null && "com.calvonor.ahsanstudio.app354.Audioplayer_1587860009_c3ac766fbc.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Replacing loader with a saving loader means a CANCEL during the save flags it, while
     * onDestroy leaves it alone as long as the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                return;
            }
            catch (IOException error) {
                error.printStackTrace();
            }
        }
        // Reached on a null playlist, a null or empty filename, or an IOException from save.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.calvonor.ahsanstudio.app354.Audioplayer_1587860009_c3ac766fbc.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvonor.ahsanstudio.app354.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }
    
    private void saveStatusPref(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.calvonor.ahsanstudio.app354.Audioplayer_1587860009_c3ac766fbc.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit() writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                edit.commit();
            }
        }
    }
}
