/*
 * Checks the rules under the download jobs directly against AudioCacheService, AudioCacheMap and
 * the cache updater, without the screen. setUp takes the cache service from a fresh TestHost.
 * bind() mirrors how a screen binds: it makes the shared file active, asks for the older screen
 * file to be merged, then runs the loaders those calls started. The tests cover
 * least-recently-used eviction, merging or marking the old file, an updater destroyed mid-read or
 * mid-write, and how downloads hold and release the foreground state.
 */
package com.calvonor.ahsanstudio.app354;

import static com.calvonor.ahsanstudio.app354.CacheJobsTest.next;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.RadioServer;

/** The rules under the download-for-offline jobs. */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
    /**
     * Shares the address and old file name with CacheJobsTest, so both suites work on the same
     * records.
     */
    static final String URL = CacheJobsTest.URL;
    static final String LEGACY = CacheJobsTest.LEGACY;
    TestHost host;
    AudioCacheService cache;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new TestHost();
        cache = host.service(AudioCacheService.class);
    }

    /** Binds as the screens do: the shared file becomes active, the screen's old file is merged into it. */
    void bind() {
        // The shared file is made active before the old one is preloaded, so the merge has a
        // target. The run that follows executes the AudioCacheLoader jobs these calls started.
        cache.setActiveFile("audio_cache.dat");
        cache.preloadFile(LEGACY);
        host.runStartedServices();
    }

    boolean inForeground() {
        return shadowOf(cache).getLastForegroundNotification() != null && !shadowOf(cache).isForegroundStopped();
    }

    @Test
    public void evictionDropsTheLeastRecentlyUsedRecordAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // A map holding two records, whose delete callback logs "key=result" for each evicted
        // record.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + "=" + result));
        File a = File.createTempFile("aaa", ".wav");
        File b = File.createTempFile("bbb", ".wav");
        map.setFilePath("a", a.getPath());
        map.setDownloaded("a", true);
        map.setFilePath("b", b.getPath());
        map.setDownloaded("b", true);
        // Reading a makes it the most recently used, so b becomes the eldest.
        map.getItem("a");
        // Adding a third key evicts b. The callback reports true, and both b's file and record are
        // gone.
        map.setStatus("c", CacheItem.CacheState.QUEUED);
        assertEquals("[b=true]", deleted.toString());
        assertFalse(b.exists() || map.contains("b"));
        assertTrue(a.exists());

        map.getItem("a");
        map.setStatus("d", CacheItem.CacheState.NONE);
        assertTrue(map.contains("c") && map.contains("d"));
        assertFalse(a.exists() || map.contains("a"));
    }

    @Test
    public void oldScreenFileIsMergedUnderTheSharedOneDeletedAndNotAskedForAgain() throws Exception {
        // Both files hold URL, with different states and paths. The shared file's values are
        // expected to win, and the old file's key "old" is added.
        CacheJobsTest.write(host.app, "audio_cache.dat", "{\"key\":\"" + URL + "\",\"downloaded\":true,\"state\":\"DOWNLOADED\",\"filePath\":\"/new.wav\"},{\"key\":\"shared\"}");
        CacheJobsTest.write(host.app, LEGACY, "{\"key\":\"" + URL + "\",\"state\":\"ERROR\",\"filePath\":\"/old.wav\"},{\"key\":\"old\",\"state\":\"PAUSED\"}");
        bind();
        assertEquals("/new.wav", cache.getItemFilePath(URL));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(URL).state);
        assertTrue(cache.containsItem("shared"));
        assertEquals(CacheItem.CacheState.PAUSED, cache.getItem("old").state);
        assertFalse(host.app.getFileStreamPath(LEGACY).exists());
        // Once merged, the old file is deleted and its map is no longer loaded.
        assertNull(AudioCacheService.getCacheMap(LEGACY));

        cache.preloadFile(LEGACY);
        // A second preload of the merged file starts no loader.
        assertNull(next(host, AudioCacheLoader.class));
    }

    @Test
    public void missingScreenFileIsMarkedNotFound() {
        bind();
        // A missing old file is recorded under "notfound_" plus its name in the AudioCacheService
        // preferences. That record stops later preloads from starting a loader.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_" + LEGACY, false));
        cache.preloadFile(LEGACY);
        assertNull(next(host, AudioCacheLoader.class));
    }

    /** An updater that Android destroys, after a cancel, while it reads ("load") or writes ("save") the cache file. */
    public static class DestroyedUpdater extends AudioCacheUpdater {
        String during;

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            if ("load".equals(during)) {
                onDestroy();
            }
            return super.openFileInput(name);
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            if ("save".equals(during)) {
                onDestroy();
            }
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void anUpdaterDestroyedWhileItLoadsOrSavesReportsCancelledAndKeepsTheFile() throws Exception {
        CacheJobsTest.write(host.app, "other_cache.dat", "{\"key\":\"kept\",\"state\":\"PAUSED\"}");
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Listens for all three updater results. The regex keeps only the last dotted segment, for
        // example "...broadcast.CANCELLED" becomes "CANCELLED".
        for (String result : new String[]{"SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction("com.calvonor.ahsanstudio.app354.AudioCacheUpdater.broadcast." + result);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
        for (String step : new String[]{"load", "save"}) {
            Intent intent = new Intent("com.calvonor.ahsanstudio.app354.AudioCacheUpdater.action.SET_DOWNLOADED")
                    .putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, "other_cache.dat")
                    .putExtra(AudioCacheService.EXTRA_KEY, URL)
                    .putExtra(AudioCacheService.EXTRA_PATH, "/remote.wav");
            // onHandleIntent is called directly on this thread, once per step, with a fresh
            // updater.
            DestroyedUpdater updater = Robolectric.buildService(DestroyedUpdater.class, intent).create().get();
            updater.during = step;
            updater.onHandleIntent(intent);
            TestHost.idle();
            // The kept record is still in the file after each step, so neither destroyed load nor
            // destroyed save loses existing records.
            assertTrue(step, CacheJobsTest.read(host.app, "other_cache.dat").contains("\"kept\""));
        }
        // Exactly two results are heard, both CANCELLED, and none is SAVED or ERROR.
        assertEquals("[CANCELLED, CANCELLED]", heard.toString());
    }

    @Test
    public void aJobOpensPerDownloadAndTheLastToEndLeavesTheForeground() throws Exception {
        RadioServer server = new RadioServer(8354);
        server.start();
        try {
            bind();
            String other = "http://localhost:8354/redirect/remote.wav";
            // Two different addresses plus a repeat of URL all return true. The foreground is held
            // until the two downloader jobs taken below have both run.
            assertTrue(cache.downloadFile(URL) && cache.downloadFile(other) && cache.downloadFile(URL));
            assertTrue(inForeground());
            host.run(next(host, FileDownloader.class));
            assertTrue(inForeground());
            host.run(next(host, FileDownloader.class));
            assertFalse(inForeground());
            host.runStartedServices();
            // Counts occurrences as pieces minus one. For example, two matches split the text into
            // three pieces, giving 2.
            assertEquals(2, CacheJobsTest.read(host.app, "audio_cache.dat").split("\"downloaded\":true").length - 1);
        } finally {
            server.stop();
        }

        // With URL already stored the call still returns true, yet the test expects it to queue no
        // downloader.
        assertTrue(cache.downloadFile(URL));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed the request is refused: nothing enters the foreground and no
        // FileDownloader start is left.
        assertFalse(cache.downloadFile("http://localhost:8354/audio/other.wav"));
        assertFalse(inForeground());
        assertNull(next(host, FileDownloader.class));
    }
}
