/*
 * Keeps an in-memory cache map of audio items, keyed by URL, for one named cache file at a time,
 * and hands the slow work to separate services. AudioCacheLoader reads a cache file,
 * AudioCacheSaver writes one, FileDownloader fetches audio, and AudioCacheUpdater records a
 * finished download in a cache file that is no longer active. Each of those services reports back
 * through local broadcasts. The four inner receivers registered in onCreate turn those broadcasts
 * into map updates and into this service's own BROADCAST_* events. Maps are passed between
 * components by file name through a static registry. A change timestamp and a save timestamp
 * decide when a save is needed, and a job counter keeps the service in the foreground until the
 * count returns to zero.
 */
package com.calvonor.ahsanstudio.app354;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients that bind get a LocalServiceBinder from onBind, and started use goes through
 * onStartCommand with the ACTION_* intents. The item setters and accessors do nothing, or return
 * an empty value, once onDestroy has cleared cache.
 */
public class AudioCacheService extends Service implements PendingTrackLoad {

    /**
     * Actions read by onStartCommand. ACTION_START is sent by startForegroundNotification only so
     * that the service counts as started.
     */
    public static final String ACTION_START = "com.calvonor.ahsanstudio.app354.AudioCache.action.START";
    public static final String ACTION_LOAD_CACHE = "com.calvonor.ahsanstudio.app354.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.calvonor.ahsanstudio.app354.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.calvonor.ahsanstudio.app354.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.calvonor.ahsanstudio.app354.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.calvonor.ahsanstudio.app354.AudioCache.action.DELETE";

    /**
     * Events this service sends through LocalBroadcastManager, each with CATEGORY_DEFAULT. Item
     * keys travel in EXTRA_FROM_URI or EXTRA_FILE, and cache file names travel in EXTRA_FILENAME.
     */
    public static final String BROADCAST_STATUS_CHANGED = "com.calvonor.ahsanstudio.app354.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = "com.calvonor.ahsanstudio.app354.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_CANCELLED = "com.calvonor.ahsanstudio.app354.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.calvonor.ahsanstudio.app354.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.calvonor.ahsanstudio.app354.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.calvonor.ahsanstudio.app354.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_SAVED = "com.calvonor.ahsanstudio.app354.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.calvonor.ahsanstudio.app354.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.calvonor.ahsanstudio.app354.AudioCache.broadcast.ERROR";

    /**
     * Extra names used both in this service's own broadcasts and in the intents it exchanges with
     * the loader, saver, downloader and updater services.
     */
    public static final String EXTRA_MERGE_AND_DELETE = "com.calvonor.ahsanstudio.app354.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ACCEPT_HEADER = "com.calvonor.ahsanstudio.app354.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.calvonor.ahsanstudio.app354.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_FILENAME = "com.calvonor.ahsanstudio.app354.extra.FILENAME";
    public static final String EXTRA_KEY = "com.calvonor.ahsanstudio.app354.extra.KEY";
    public static final String EXTRA_PATH = "com.calvonor.ahsanstudio.app354.extra.PATH";
    public static final String EXTRA_STATUS = "com.calvonor.ahsanstudio.app354.extra.STATUS";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.calvonor.ahsanstudio.app354.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_FROM_URI = "com.calvonor.ahsanstudio.app354.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.calvonor.ahsanstudio.app354.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "com.calvonor.ahsanstudio.app354.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.calvonor.ahsanstudio.app354.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.calvonor.ahsanstudio.app354.extra.OVERWRITE";
    public static final String EXTRA_FILE = "com.calvonor.ahsanstudio.app354.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.calvonor.ahsanstudio.app354.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.calvonor.ahsanstudio.app354.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.calvonor.ahsanstudio.app354.extra.TOTAL_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.calvonor.ahsanstudio.app354.extra.TIMESTAMP";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.calvonor.ahsanstudio.app354.extra.ONLY_IF_CHANGED";

    /**
     * Prefix for SharedPreferences flags that mark a cache file as missing or already merged.
     * preloadFile skips any name flagged this way.
     */
    private static final String NOT_FOUND_PREFIX = "notfound_";

    /**
     * Name of the cache file the active map belongs to. It stays empty until the first switch, and
     * while it is empty setActiveFile merges the unnamed map instead of saving it.
     */
    private String currentFileName = "";
    /**
     * A cache file to load once the running save ends. The saver receiver loads it after SAVED,
     * CANCELLED or ERROR, and loadFile clears it when it is the file being loaded.
     */
    private String nextFileName = "";
    /**
     * Cache file whose load was last requested through loadFile. A second request for the same
     * name is dropped, and loader CANCELLED, FILE_NOT_FOUND and ERROR events are reported only for
     * this name.
     */
    private String loadingFileName;
    /**
     * Cache file a save is running for. startSaving refuses a second save of the same name, and
     * saver results for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Static registry from cache file name to map, shared by every instance of this class in the
     * process and created on the first registerCacheMap call.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private StatusListener statusListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Receivers for the helper services' broadcasts. Each is created and registered once in
     * onCreate, then unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Declared before cache, so it is already set when the field initializer below builds the
     * first map. It turns the map's delete results into DELETED or error broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Initial map, in use before any cache file is active. changeListener is declared further down
     * and is still null at this point, so onCreate attaches it instead.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
    /**
     * Keys with a download in flight. The set is null rather than empty when nothing is pending,
     * and keys are removed one by one as downloader or updater events close their jobs.
     */
    private Set<String> pendingUrls;
    /**
     * Wall-clock time of the latest status change or adopted load. hasUnsavedChanges compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time the current save started. It is copied into lastSaveTime only when that save reports
     * SAVED.
     */
    private long saveStartTime;
    /**
     * Downloads started by enqueueDownload and not yet closed. Each close decrements it and clamps
     * it at zero.
     */
    private int activeJobs;
    /**
     * Assigned in onCreate. Every broadcast method and every receiver registration uses it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcaster;


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind builds a new LocalServiceBinder from this instance.
        return new LocalServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched first, because the receiver registrations below and every broadcast method
        // depend on it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id "audio_cache" must match the one
        // used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, with lights, vibration, badge and lock-screen display turned off,
            // keeps the download progress notification quiet.
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has normally built a map already. This step only replaces a
        // missing map or the AudioCacheMap.EMPTY value.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
        }
        // Attached here rather than at construction, because changeListener is not yet initialized
        // when the cache field is.
        cache.listener = changeListener;
        if (downloaderReceiver == null) {
            // Subscribes to the downloader's five events. FileDownloaderReceiver tells them apart
            // by action.
            IntentFilter intentFilter = new IntentFilter("com.calvonor.ahsanstudio.app354.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.calvonor.ahsanstudio.app354.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.calvonor.ahsanstudio.app354.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.calvonor.ahsanstudio.app354.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.calvonor.ahsanstudio.app354.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvonor.ahsanstudio.app354.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.calvonor.ahsanstudio.app354.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.calvonor.ahsanstudio.app354.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in progress.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calvonor.ahsanstudio.app354.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.calvonor.ahsanstudio.app354.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.calvonor.ahsanstudio.app354.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.calvonor.ahsanstudio.app354.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, intentFilter);
                // Starts with no load in progress.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            // Results from the updater, which records downloads into a cache file other than the
            // active one.
            IntentFilter intentFilter = new IntentFilter("com.calvonor.ahsanstudio.app354.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.calvonor.ahsanstudio.app354.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.calvonor.ahsanstudio.app354.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first: their handlers use cache without a null check, so none may
        // run after cache is cleared below.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cache is still set, because startSaving ignores a null map.
        saveIfChanged();
        if (cache != null) {
            // Both listeners are removed because the map can stay reachable through the static
            // registry after this instance is gone.
            cache.listener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: if the intent has no EXTRA_FILENAME and currentFileName is "a.cache", then
            // "a.cache" is saved. If there is no current file either, filename stays empty and
            // startSaving ignores it.
            if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                filename = this.currentFileName;
            }
            // With EXTRA_ONLY_IF_CHANGED, the request is dropped when no change is newer than the
            // start of the last successful save.
            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) && !hasUnsavedChanges()) {
                return START_NOT_STICKY;
            }
            this.saveCache(filename);
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                filename = this.currentFileName;
            }
            // Uses the same fallback as saving. loadFile ignores an empty name and any name
            // already loading.
            loadFile(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The PendingIntent goes onto the downloader intent. The receivers send it, taken from
            // the completion event's own extras, when autoplay is set.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            enqueueDownload(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(url);
        }
        // START_NOT_STICKY: after killing the service, the system does not recreate it unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when new clients bind after all earlier
        // ones have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    private void startForegroundNotification(Notification notification) {
        // Each enqueueDownload call that starts the downloader adds one job and shows the
        // download notification under a single fixed id. A job ends only through a CANCELLED,
        // ERROR or DOWNLOADED event, or an updater result, for a key in pendingUrls.
        activeJobs ++;
        startForeground(R.id.audio_download_notification, notification);
        // Started as well as bound, so the service outlives an unbind while the download runs;
        // it stops itself when the last job ends.
        startService(new Intent(this, AudioCacheService.class).setAction(ACTION_START));
    }

	@SuppressWarnings("YodaConditions")
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (cache == null) {
            return;
        }
        // A second save of a file already being written is dropped, not queued.
        if (filename.equals(this.savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCacheMap(filename, cache);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.savingFileName = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Package-private way to read a cache file through AudioCacheLoader. The result arrives in
     * AudioCacheLoaderReceiver, which adopts a plain LOADED result only while it is still for
     * currentFileName.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        // Duplicates are dropped. loadingFileName is reset by a LOADED result for the current
        // file, by a CANCELLED, FILE_NOT_FOUND or ERROR result for this name, and in onCreate and
        // onDestroy.
        if (filename.equals(this.loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.loadingFileName = filename;
        startService(intent);
        // Loading this file now makes the load deferred until after the save unnecessary.
        if (filename.equals(nextFileName)) {
            nextFileName = "";
        }
    }

    /**
     * Asks the loader to read another cache file with EXTRA_MERGE_AND_DELETE. Its LOADED result is
     * then merged into the active map and the file deleted. Unlike loadFile, this sets no
     * loadingFileName, so repeated calls each start the loader. The active file and any name
     * flagged by markFileNotFound are skipped.
     */
    public final void preloadFile(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                // Same preferences file and prefix that markFileNotFound writes.
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean(NOT_FOUND_PREFIX + filename, false);
                }
            }
            if (!notFound && !filename.equals(this.currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Makes filename the active cache file. Example: with no current file, the unnamed map's
     * entries go into the named map through switchToFile(filename, true). Switching from "a" to
     * "b" first saves the map as "a" and then switches without merging, so the two files keep
     * separate entries. An empty name is ignored.
     */
    public final void setActiveFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(this.currentFileName)) {
                    return;
                }
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                AudioCacheService.registerCacheMap(this.currentFileName, cache);
                saveCache(this.currentFileName);
            }
            // Also reached with a null cache; in that case nothing is saved first.
            switchToFile(filename, false);
        }
    }

    /**
     * Replaces the active map with the one registered for filename. If none is registered, a fresh
     * empty map is registered under the name and a load is started. When that LOADED result
     * arrives, the loader receiver calls this again with merge true. If the registry then holds a
     * different map for the name, that map takes in the entries gathered meanwhile through
     * mergeFrom.
     */
    private void switchToFile(String filename, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
            cache.listener = changeListener;
            AudioCacheService.registerCacheMap(filename, cache);
            loadFile(filename);
        }
        else {
            // Listeners are set on every adoption, since a map taken from the registry may have
            // had them cleared by an earlier onDestroy.
            cacheMap.deleteListener = this.deleteListener;
            cacheMap.listener = changeListener;
            // Skipped when the registered map already is the active one, which would otherwise
            // merge a map into itself.
            if (merge && cache != null && cacheMap != cache) {
                cacheMap.mergeFrom(cache);
            }
            cache = cacheMap;
        }
        this.currentFileName = filename;
   }

    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Saves under currentFileName only when a change is newer than the last successful save start.
     * It is called when the last download job closes and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(this.currentFileName, cache);
        }
    }

    private boolean hasUnsavedChanges() {
        // Both values are wall-clock milliseconds. Every status change sets lastChangeTime, and
        // only a matching SAVED result sets lastSaveTime, to the time that save started.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * These setters forward to the active map and do nothing once onDestroy has cleared cache.
     */
    public final void setItemSize(String key, int size) {
        if (cache != null) {
            cache.setSize(key, size);
        }
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setSizeAndStatus(key, size, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setItemDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Every call records the time for hasUnsavedChanges, broadcasts STATUS_CHANGED with the
     * state's enum name and the key, and then informs statusListener if one is set.
     */
    private final StatusListener changeListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcaster.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Generic failure event with an empty EXTRA_FILE and no message, used where no key or text is
     * at hand.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcaster.sendBroadcast(intent);
    }
    /**
     * Failure event carrying a key or file name and a readable message.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, filename);
        localBroadcaster.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }
    /**
     * Used for both saver and loader cancellations. EXTRA_FILENAME names the cache file.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }
    /**
     * Downloaded, deleted and already-in-cache events share one shape: the key in EXTRA_FROM_URI
     * and the local path in EXTRA_TO_PATH.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcaster.sendBroadcast(intent);
    }
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcaster.sendBroadcast(intent);
    }
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * With no active map, the accessors fall back to an empty item, false, or an empty string.
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }
    public final boolean containsItem(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }
    public final boolean isItemStored(String key) {
        if (cache != null) {
            return cache.isStored(key);
        }
        return false;
    }

    public final String getItemFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    public final String getItemDirectory(String key) {
        if (cache != null) {
            return cache.getParentDirectory(key);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Example: "x.mp3" with cache directory D becomes the absolute path of D/x.mp3. "/data/x.mp3"
     * is returned as is, and a null or empty name gives an empty string.
     */
    public final String getCacheFilePath(String name) {
        if (name == null || name.length() == 0) {
            return "";
        }
        File file = new File(name);
        // Stored paths are absolute (createFilePath); a bare name resolves into the cache folder.
        if (file.isAbsolute() || cache == null) {
            return file.getPath();
        }
        return new File(cache.getDirectory(), name).getAbsolutePath();
    }

    public final void setPlaybackPosition(String key, int position) {
        if (cache != null) {
            cache.setPosition(key, position);
        }
    }

    /**
     * Removes the downloaded file for key and marks the item READY and not downloaded. It returns
     * true once deletion has started or the file was already gone, not when deletion succeeds; the
     * outcome is reported later by a DELETED or error broadcast. It returns false with no map, an
     * empty key, an item that is not stored, or when NetworkPolicy.isAllowed() is false.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cache == null) {
            return false;
        }
        if (key == null || key.length() == 0) {
            return false;
        }
        if (NetworkPolicy.isAllowed() && cache.isStored(key)) {
            final String path = cache.getFilePath(key);
            // A stored item without a path counts as handled, and nothing is changed.
            if (path == null || path.length() == 0) {
                return true;
            }
            File file = new File(path);
            if (file.exists()) {
                // Deletion runs in a FileDeleteTask, and the map is updated only in its callback,
                // after this method has returned.
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            cache.setDownloaded(key, false);
                            cache.setStatus(key, CacheItem.CacheState.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            }
            else {
                // The file is already missing, so the item is reset without a DELETED broadcast.
                cache.setDownloaded(key, false);
                cache.setStatus(key, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Plain download: no overwrite and no autoplay.
     */
    public final boolean downloadFile(String key) {
        return enqueueDownload(key, false, false, null);
    }

	@SuppressWarnings("YodaConditions")
    public final boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the cache null test, so a pending key returns true even with no map.
        if (isPendingDownload(key)) {
            return true;
        }
        if (cache != null && key != null && key.length() > 0) {
            if (!overwrite && cache.isStored(key)) {
                String path = cache.getFilePath(key);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            // Returns false when NetworkPolicy.isAllowed() is false or the key is empty.
            if (NetworkPolicy.isAllowed()) {
                // The item is QUEUED and given its target path before the downloader starts, so an
                // immediate cancelDownload already finds a cancellable state.
                cache.setStatus(key, CacheItem.CacheState.QUEUED);
                File directory = new File(cache.getDirectory());
                // Creates the cache directory and any missing parents. A directory that already
                // exists is fine.
                directory.mkdirs();
                String path = cache.createFilePath(key);
                cache.setFilePath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                // Read back from the map, so the downloader gets exactly the path stored for the
                // key.
                intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(key));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // FileDownloaderReceiver compares the EXTRA_AUDIO_CACHE_FILENAME of each
                // downloader event with currentFileName. That is how a completion after a file
                // switch is routed to AudioCacheUpdater.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // Always false for the downloader. The overwrite argument only bypasses the
                // already-in-cache check above.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
                // Counts the job and shows the notification with empty text. PROGRESS events later
                // fill in the file name and the bar.
                startForegroundNotification(notification);
                startService(intent);
                addPendingUrl(key);
                return true;
            }
        }
        return false;
    }

	@SuppressWarnings("YodaConditions")
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // The DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and ERROR events carry the cache
            // file that was active when the download was queued. When it matches currentFileName,
            // the event belongs to the active map. Otherwise it only applies here if the active
            // map happens to hold the same key, or, for CANCELLED and ERROR, to close the key's
            // pending job.
            boolean forActiveFile = filename != null && filename.equals(currentFileName);
            if ("com.calvonor.ahsanstudio.app354.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key == null || key.length() == 0) {
                    return;
                }
                if (!forActiveFile && !cache.contains(key)) {
                    return;
                }
                String path = intent.getStringExtra(EXTRA_TO_PATH);
                cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                // pendingUrls is a set, so a key already added by enqueueDownload stays a single
                // entry.
                addPendingUrl(key);
                Intent downloading = new Intent();
                downloading.setAction(BROADCAST_DOWNLOADING);
                downloading.addCategory(Intent.CATEGORY_DEFAULT);
                downloading.putExtra(EXTRA_FROM_URI, key);
                downloading.putExtra(EXTRA_TO_PATH, path);
                localBroadcaster.sendBroadcast(downloading);
            }
            if ("com.calvonor.ahsanstudio.app354.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key == null || key.length() == 0) {
                    return;
                }
                if (forActiveFile || cache.contains(key)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setDownloaded(key, true);
                    cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    // A download queued under another cache file is reported, and autoplayed, by
                    // AudioCacheUpdaterReceiver once that file's record is saved.
                    boolean updaterReports = !forActiveFile && filename != null && filename.length() > 0;
                    // Example: a download queued while "a" was active finishes with "a" still
                    // active. forActiveFile is true and updaterReports false, so autoplay and
                    // DOWNLOADED are sent here. If "b" is active by then, both are left to the
                    // updater's SAVED result.
                    if (!updaterReports && intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is skipped silently.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Evaluated before the key is removed below, because removal would make
                    // isPendingDownload return false.
                    boolean wasPending = forActiveFile || isPendingDownload(key);
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (!updaterReports) {
                        broadcastDownloaded(key, path);
                    }
                    if (wasPending) {
                        // mark job as done and remove foreground notification if there are no running jobs
                        activeJobs --;
                        // Last job done: save if anything changed, drop the notification and stop.
                        // stopSelf ends the service only once no client is bound.
                        if (activeJobs <= 0) {
                            activeJobs = 0;
                            saveIfChanged();
                            stopForeground(true);
                            stopSelf();
                        }
                    }
                }
                // A download queued under another cache file is also written into that file's own
                // record. The updater service gets every original extra plus the file name, key
                // and path. Its SAVED result comes back to AudioCacheUpdaterReceiver, which does
                // the autoplay and job bookkeeping for that case. If the key is also in the active
                // map, both this block and the one above run; the one above then only records the
                // download in the active map and closes its job.
                if (!forActiveFile) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // The updater needs all three values. Without any one of them, the other
                    // file's record is not updated.
                    if (filename == null || filename.length() == 0) {
                        return;
                    }
                    if (key == null || key.length() == 0) {
                        return;
                    }
                    if (path == null || path.length() == 0) {
                        return;
                    }
                    Context parent = AudioCacheService.this;
                    Intent updater = new Intent("com.calvonor.ahsanstudio.app354.AudioCacheUpdater.action.SET_DOWNLOADED", null, parent.getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // Copies the downloader's extras, including EXTRA_AUTOPLAY and
                        // EXTRA_AUTOPLAY_INTENT, which AudioCacheUpdaterReceiver later reads from
                        // the updater's SAVED event.
                        updater.putExtras(intent.getExtras());
                    }
                    updater.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                    updater.putExtra(EXTRA_KEY, key);
                    updater.putExtra(EXTRA_PATH, path);
                    ContextCompat.startForegroundService(parent, updater);
                }
                return;
            }
            if ("com.calvonor.ahsanstudio.app354.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key == null || key.length() == 0) {
                    return;
                }
                if (!forActiveFile && !cache.contains(key)) {
                    return;
                }
                // Both default to 0 when absent and are narrowed to int for setProgress.
                long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                // show only the file name part of the target path
                String name = "";
                String path = intent.getStringExtra(EXTRA_TO_PATH);
                if (path != null) {
                    // Example: "cache/tracks/a.mp3" shows "a.mp3". A path with no separator is
                    // shown whole.
                    name = path;
                    int index = name.lastIndexOf('/');
                    if (index < 0) {
                        index = name.lastIndexOf('\\');
                    }
                    if (index >= 0) {
                        name = name.substring(index + 1);
                    }
                }
                Notification notification = getNotificationBuilder()
                    .setContentText(name)
                    .setProgress((int)total, (int)progress, false)
                    .build();
                // Uses the same id as startForeground, so it updates the foreground notification
                // in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }
            if ("com.calvonor.ahsanstudio.app354.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key == null || key.length() == 0) {
                    return;
                }
                // An event for an inactive file is still handled when its key is pending, so that
                // the job it opened gets closed.
                if (!forActiveFile && !cache.contains(key) && !isPendingDownload(key)) {
                    return;
                }
                if (forActiveFile || cache.contains(key)) {
                    cache.setStatus(key, CacheItem.CacheState.CANCELLED);
                }
                if (forActiveFile || isPendingDownload(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    // mark job as done and remove foreground notification if there are no running jobs
                    activeJobs --;
                    if (activeJobs <= 0) {
                        activeJobs = 0;
                        saveIfChanged();
                        stopForeground(true);
                        stopSelf();
                    }
                }
                return;
            }
            if ("com.calvonor.ahsanstudio.app354.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key == null || key.length() == 0) {
                    return;
                }
                if (!forActiveFile && !cache.contains(key) && !isPendingDownload(key)) {
                    return;
                }
                if (forActiveFile || cache.contains(key)) {
                    cache.setStatus(key, CacheItem.CacheState.ERROR);
                }
                // The downloader's message is forwarded along with the key. Without a message, the
                // generic broadcastError carries neither key nor text.
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null && message.length() > 0) {
                    Intent error = new Intent();
                    error.setAction(BROADCAST_ERROR);
                    error.addCategory(Intent.CATEGORY_DEFAULT);
                    error.putExtra(EXTRA_ERROR_MESSAGE, message);
                    error.putExtra(EXTRA_FILE, key);
                    localBroadcaster.sendBroadcast(error);
                }
                else {
                    broadcastError();
                }
                if (forActiveFile || isPendingDownload(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    // mark job as done and remove foreground notification if there are no running jobs
                    activeJobs --;
                    if (activeJobs <= 0) {
                        activeJobs = 0;
                        saveIfChanged();
                        stopForeground(true);
                        stopSelf();
                    }
                }
            }
        }
    }

    /**
     * False when nothing is pending, so callers need no null check.
     */
    final boolean isPendingDownload(String key) {
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

    /**
     * Creates the set lazily. Removals replace an empty set with null, so null is the empty state
     * everywhere else.
     */
    private void addPendingUrl(String key) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(key);
    }

    /**
     * Sends the downloader's CANCEL action only for QUEUED or DOWNLOADING items. This method
     * changes no status, pending key or job count itself.
     */
    public final void cancelDownload(String url) {
        if (cache == null) {
            return;
        }
        if (url == null || url.length() == 0) {
            return;
        }
        CacheItem.CacheState status = cache.getStatus(url);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.calvonor.ahsanstudio.app354.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, url);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            startService(intent);
        }
    }

    /**
     * Size argument passed to each AudioCacheMap constructor in this class.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Built once and reused, so setter calls persist between builds. enqueueDownload resets the
     * text to empty, while the progress set by a PROGRESS event stays until the next one. The
     * channel id matches the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles saver results only for savingFileName and ignores every other name. Each outcome
     * clears savingFileName and then starts the deferred nextFileName load, so that load waits for
     * the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvonor.ahsanstudio.app354.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key != null && key.equals(savingFileName)) {
                    // Example: a save starts at 1000, a status changes at 1500, and SAVED arrives
                    // at 2000. lastSaveTime becomes 1000, and since 1500 > 1000 the cache still
                    // counts as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent saved = new Intent();
                    saved.setAction(BROADCAST_SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(EXTRA_FILENAME, key);
                    localBroadcaster.sendBroadcast(saved);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
                return;
            }
            if ("com.calvonor.ahsanstudio.app354.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key != null && key.equals(savingFileName)) {
                    // A cancelled or failed save leaves lastSaveTime as it was, so the changes
                    // stay unsaved and the next saveIfChanged tries again.
                    broadcastCancelled(key);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
                return;
            }
            if ("com.calvonor.ahsanstudio.app354.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key != null && key.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED takes one of two paths. A merge preload (EXTRA_MERGE_AND_DELETE) folds another file's
     * map into the active one, while a plain load is adopted only if its file is still
     * currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvonor.ahsanstudio.app354.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                boolean handled = false;
                if (key != null && key.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // Merging the active file into itself is excluded.
                        if (key != null && key.length() > 0 && !key.equals(currentFileName)) {
                            // The loaded map is taken from the static registry. If none is
                            // registered there, nothing is merged and no LOADED is sent.
                            AudioCacheMap other = AudioCacheService.getCacheMap(key);
                            if (other != null) {
                                if (other != null) {
                                    other.deleteListener = deleteListener;
                                    other.listener = changeListener;
                                    if (other != cache && cache != null) {
                                        // The loaded map takes in the active map's entries and
                                        // becomes the active map, registered under currentFileName
                                        // when that name is non-empty. Its own name is removed
                                        // from the registry below.
                                        other.mergeFrom(cache);
                                    }
                                    cache = other;
                                    AudioCacheService.registerCacheMap(currentFileName, cache);
                                }
                                // The merged file is looked up in the app's private files
                                // directory and deleted in the background. It is then flagged as
                                // not found, so preloadFile will not request it again.
                                File file = AudioCacheService.this.getFileStreamPath(key);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // the result of deleting the merged file is ignored
                                        }
                                    }).execute(path);
                                }
                                markFileNotFound(AudioCacheService.this, key);
                                if (key != null && key.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(key);
                                }
                                handled = true;
                            }
                        }
                    }
                    else {
                        // A plain LOADED for any file other than currentFileName is dropped.
                        if (key.equals(currentFileName)) {
                            // merge true: if the loaded map is a different object, entries
                            // recorded while the load ran are merged into it.
                            switchToFile(key, true);
                            if (key.equals(nextFileName)) {
                                nextFileName = "";
                            }
                            // Marked as changed so the adopted or merged map is saved on the next
                            // saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                            loadingFileName = "";
                        }
                    }
                }
                if (handled) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(key);
                }
                return;
            }
            if ("com.calvonor.ahsanstudio.app354.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key != null && key.equals(loadingFileName)) {
                    broadcastCancelled(key);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.calvonor.ahsanstudio.app354.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                // A merge preload that finds no file flags the name, so preloadFile skips it from
                // now on, and sends no error broadcast.
                boolean archived = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (archived) {
                    markFileNotFound(AudioCacheService.this, key);
                    return;
                }
                else if (key != null && key.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            if ("com.calvonor.ahsanstudio.app354.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                boolean archived = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors in merge preloads are ignored. The file is not flagged and may be
                // requested again.
                if (!archived) {
                    if (key != null && key.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Completes downloads that finished under a cache file other than the active one. SAVED sends
     * autoplay and DOWNLOADED and, when the key is pending, closes its job. CANCELLED and ERROR
     * only close the job and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvonor.ahsanstudio.app354.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    // The autoplay extras are here because FileDownloaderReceiver copied the
                    // downloader's extras onto the updater intent.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPendingDownload(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // mark job as done and remove foreground notification if there are no running jobs
                        activeJobs --;
                        if (activeJobs <= 0) {
                            activeJobs = 0;
                            saveIfChanged();
                            stopForeground(true);
                            stopSelf();
                        }
                    }
                    else {
                        // Also reported when the job is already closed. For example, the key was
                        // also in the active map, so the downloader event closed the job there
                        // without broadcasting.
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if ("com.calvonor.ahsanstudio.app354.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() == 0) {
                    return;
                }
                if (isPendingDownload(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    // mark job as done and remove foreground notification if there are no running jobs
                    activeJobs --;
                    if (activeJobs <= 0) {
                        activeJobs = 0;
                        saveIfChanged();
                        stopForeground(true);
                        stopSelf();
                    }
                }
                return;
            }
            if ("com.calvonor.ahsanstudio.app354.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() == 0) {
                    return;
                }
                if (isPendingDownload(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    // mark job as done and remove foreground notification if there are no running jobs
                    activeJobs --;
                    if (activeJobs <= 0) {
                        activeJobs = 0;
                        saveIfChanged();
                        stopForeground(true);
                        stopSelf();
                    }
                }
            }
        }
    }

    /**
     * Writes the flag with apply(), which persists asynchronously. preloadFile reads it from the
     * same preferences file.
     */
    private static void markFileNotFound(Context service, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = service.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A null map removes the name, since ConcurrentHashMap accepts no null values. An empty name
     * is ignored. The map object itself is stored, so later changes through cache are visible to
     * anyone who looks it up.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            }
            else {
                cacheMaps.remove(filename);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, for an unregistered one, or before anything has
        // been registered.
        return (filename == null || filename.length() <= 0) ? null : (cacheMaps != null ? cacheMaps.get(filename) : null);
    }

}
