/*
 * Drives the offline-download jobs of the second audio screen through the same long-press context
 * menu a user sees, under Robolectric, and checks the record AudioCacheService keeps for URL. A
 * test starts the RadioServer or binds its own socket on port 8354 through serve(), opens the
 * screen with open(), picks menu entries with menu(), and then runs the queued FileDownloader and
 * updater work through TestHost. After each step the test checks the cache state, the foreground
 * notification, progress broadcasts and the saved audio_cache.dat. tearDown stops the server and
 * closes any socket that serve() bound.
 */
package com.calvonor.ahsanstudio.app354;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.RadioServer;

/** The download-for-offline jobs, run on the second audio screen as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    /**
     * The tests read the row at index 2 as this address. The port must match both the RadioServer
     * and the socket that serve() binds.
     */
    static final String URL = "http://localhost:8354/audio/remote.wav";
    /**
     * Name of an older per-screen cache file. The tests expect opening the screen to merge it into
     * audio_cache.dat and delete it.
     */
    static final String LEGACY = "Audioplayer_1587860997_94f669ddcf_cache.dat";
    RadioServer server = new RadioServer(8354);
    TestHost host;
    ActivityController<Audioplayer_1587860997_94f669ddcf> screen;
    /**
     * Null unless serve() bound it. Once bound it is closed in tearDown, which also ends serve()'s
     * accept thread.
     */
    ServerSocket replacement;

    @Before
    public void setUp() {
        // Downloads need mounted storage. CacheRulesTest shows that with MEDIA_REMOVED,
        // downloadFile returns false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test gets a fresh host. cacheSurvivesARestart replaces it to open the screen a
        // second time.
        host = new TestHost();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        if (replacement != null) {
            replacement.close();
        }
    }

    void open() {
        // setup() takes the screen through create, start and resume. The services it started along
        // the way are run before any menu is opened.
        screen = Robolectric.buildActivity(Audioplayer_1587860997_94f669ddcf.class).setup();
        host.runStartedServices();
    }

    /** Long-presses the row and picks the menu entry titled choice (none if null); returns all titles. */
    String menu(int row, String choice) {
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // Measuring and laying out at a fixed size makes the RecyclerView create its row views.
        // Without this, getChildAt(row) has nothing to return.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(row).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        // Each title is followed by '|', for example "Play|Delete download|". Callers match
        // "|A|B|" to check that A and B are adjacent and that A is not the first entry.
        String titles = "";
        for (int i = 0; i < items.getCount(); i++) {
            String title = String.valueOf(((MenuItem) items.getItem(i)).getTitle());
            titles += title + "|";
            if (title.equals(choice)) {
                // The loop keeps going after a click so that every title is still collected. A
                // null or unmatched choice clicks nothing.
                shadowOf(dialog).clickOnItem(i);
            }
        }
        dialog.dismiss();
        // Idling after dismiss runs the work the chosen entry posted, so the caller sees its
        // effect.
        TestHost.idle();
        return titles;
    }

    AudioCacheService cache() {
        // The service is looked up on each call, so after host is replaced it refers to the new
        // host's service.
        return host.service(AudioCacheService.class);
    }

    boolean inForeground() {
        // True while a foreground notification has been posted and not stopped since.
        return shadowOf(cache()).getLastForegroundNotification() != null && !shadowOf(cache()).isForegroundStopped();
    }

    static String read(Context context, String name) throws Exception {
        return new String(Files.readAllBytes(context.getFileStreamPath(name).toPath()), "UTF-8");
    }

    static void write(Context context, String name, String items) throws Exception {
        try (OutputStream out = new FileOutputStream(context.getFileStreamPath(name))) {
            // Wraps the comma-joined item objects in the version-1 envelope, overwriting the file.
            // For example, items {"key":"a"} gives {"version":1,"items":[{"key":"a"}]}.
            out.write(("{\"version\":1,\"items\":[" + items + "]}").getBytes("UTF-8"));
        }
    }

    static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper each time. The
        // final assert turns a timeout into a failure.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            TestHost.idle();
        }
        assertTrue(done.call());
    }

    @Test
    public void downloadIsQueuedFetchedWithProgressStoredAndSaved() throws Exception {
        server.start();
        open();
        final List<Long> progress = new ArrayList<>();
        // The receiver is registered before the download so it hears every progress broadcast.
        IntentFilter filter = new IntentFilter("com.calvonor.ahsanstudio.app354.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, -1));
                progress.add(intent.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, -1));
            }
        }, filter);
        assertTrue(menu(2, "Download").contains("|Download and play|Download|"));
        // The download is queued and the service is already in the foreground before any
        // downloader has run.
        assertEquals(CacheItem.CacheState.QUEUED, cache().getItem(URL).state);
        assertTrue(inForeground());

        // This second run executes the FileDownloader that the menu choice started.
        host.runStartedServices();
        CacheItem item = cache().getItem(URL);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        // The test expects the served file to be stored at 8044 bytes. A single broadcast then
        // reports progress equal to the total.
        assertEquals(8044, new File(item.filePath).length());
        assertEquals("[8044, 8044]", progress.toString());
        assertFalse(inForeground());
        // The finished download is written to the shared cache file, and the row's menu switches
        // to Play and Delete download.
        assertTrue(read(host.app, "audio_cache.dat").contains("\"downloaded\":true"));
        assertTrue(menu(2, null).endsWith("|Play|Delete download|"));
    }

    @Test
    public void downloadAndPlayPlaysStoredCopyAndPlayFromStartResetsPosition() throws Exception {
        server.start();
        open();
        menu(2, "Download and play");
        host.runStartedServices();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        // The player's private MediaPlayer is read by reflection to confirm its source is the
        // stored file path, not URL.
        MediaPlayer mp = ReflectionHelpers.getField(player, "player");
        assertEquals(DataSource.toDataSource(cache().getItemFilePath(URL)), shadowOf(mp).getDataSource());

        // The saved position and the player are both set to 1500 ms, so a reset to the start can
        // be seen in both.
        cache().setPlaybackPosition(URL, 1500);
        player.seekTo(1500);
        // While playing, "Play from the start" is offered right after Pause and Stop.
        assertTrue(menu(2, "Play from the start").contains("|Pause|Stop|Play from the start|"));
        assertEquals(0, cache().getItem(URL).position);
        assertTrue(player.getCurrentPosition() < 1500);
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheRecord() throws Exception {
        server.start();
        open();
        menu(2, "Download");
        host.runStartedServices();
        final File file = new File(cache().getItemFilePath(URL));
        assertTrue(file.exists());

        menu(2, "Delete download");
        // Polled with await rather than checked at once, because the stored copy may still be
        // present when menu() returns.
        await(() -> !cache().isItemStored(URL));
        assertFalse(file.exists());
        // After a delete the record goes back to READY and the menu offers downloading again.
        assertEquals(CacheItem.CacheState.READY, cache().getItem(URL).state);
        assertTrue(menu(2, null).endsWith("|Download and play|Download|"));
        // Once the screen unbinds, the cache service ends and saves the delete.
        screen.pause().stop();
        host.releaseUnboundServices();
        assertFalse(read(host.app, "audio_cache.dat").contains("\"downloaded\":true"));
    }

    @Test
    public void cancelStopsADownloadUnderWay() throws Exception {
        server.start();
        open();
        // Stopping the RadioServer frees port 8354 for serve(), which answers both downloads with
        // the same minimal WAV reply.
        server.stop();
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        // HTTP/1.0 with no length, so the body ends when the socket closes. The body here is just
        // "RIFF".
        String wav = "HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\n\r\nRIFF";
        serve(asked, answer, wav, wav);
        menu(2, "Download");
        // The downloader is built by hand rather than run through the host, so its commands can be
        // driven one at a time. next() takes the start intent the menu queued, and startId is 1.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, next(host, FileDownloader.class)).create().startCommand(0, 1);
        // Waits until the request has reached the socket, so the download is under way before the
        // state is checked.
        asked.await();
        TestHost.idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache().getItem(URL).state);

        assertTrue(menu(2, "Cancel download").endsWith("|Play|Cancel download|"));
        // The cancel reaches the same downloader as a second start command. It is queued before
        // answer opens, so the reply is only written after the cancel is pending.
        downloader.withIntent(next(host, FileDownloader.class)).startCommand(0, 2);
        answer.countDown();
        // The downloader's worker looper is reached by reflection. Idling it runs the commands
        // queued on it.
        Looper looper = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
        shadowOf(looper).idle();
        TestHost.idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(URL).state);
        assertNoFile();
        assertFalse(inForeground());

        // A new download after the cancel gets the second reply and ends stored.
        menu(2, "Download");
        downloader.withIntent(next(host, FileDownloader.class)).startCommand(0, 3);
        shadowOf(looper).idle();
        TestHost.idle();
        assertTrue(cache().isItemStored(URL));
    }

    @Test
    public void failingDownloadEndsInErrorWithNoFileLeft() throws Exception {
        server.start();
        open();
        server.stop();
        // A latch with count 0 never blocks, so serve() answers at once.
        CountDownLatch open = new CountDownLatch(0);
        // The first attempt gets a 500 and the second a 200 with an HTML type. The test expects
        // each to end in ERROR, with no file or .part left and the foreground released.
        serve(open, open, "HTTP/1.0 500 Internal Server Error\r\n\r\n",
                "HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n\r\n<html></html>");
        for (int i = 0; i < 2; i++) {
            menu(2, "Download");
            host.runStartedServices();
            assertEquals(CacheItem.CacheState.ERROR, cache().getItem(URL).state);
            assertNoFile();
            assertFalse(inForeground());
        }
    }

    void assertNoFile() {
        String path = cache().getItemFilePath(URL);
        // Checks both the final path and its ".part" sibling.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    /** In place of the stand-in server: answers each download of URL in turn with the next response, once answer opens. */
    void serve(final CountDownLatch asked, final CountDownLatch answer, final String... responses) throws Exception {
        // The stand-in server frees its port only after its accept thread wakes.
        for (int i = 0; replacement == null || !replacement.isBound(); i++) {
            // The loop ends once a bind succeeds. Each failed try waits 100 ms, and after 50 tries
            // the assert fails the test.
            replacement = new ServerSocket();
            // Lets the bind succeed while the port's earlier connections are still closing.
            replacement.setReuseAddress(true);
            try {
                replacement.bind(new InetSocketAddress(8354));
            } catch (java.net.BindException e) {
                assertTrue(i < 50);
                Thread.sleep(100);
            }
        }
        final ServerSocket socket = replacement;
        new Thread(() -> {
            // i advances only when a download request is answered. Requests for other paths are
            // read and closed without a reply.
            for (int i = 0; i < responses.length; ) {
                try (Socket client = socket.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    // Only a GET for exactly this path (followed by a space) counts as a download.
                    boolean download = request.readLine().startsWith("GET /audio/remote.wav ");
                    // Reads and discards the header lines up to the blank line that ends the
                    // request.
                    while (request.readLine().length() > 0) {
                    }
                    if (download) {
                        asked.countDown();
                        answer.await();
                        // Each char is written as one byte. Closing the client at the end of the
                        // try ends the response body.
                        client.getOutputStream().write(responses[i++].getBytes("ISO-8859-1"));
                    }
                } catch (Exception e) {
                    // Any failure ends the thread, including accept throwing once tearDown closes
                    // the socket.
                    return;
                }
            }
        }).start();
    }

    /** Takes the next intent started for type off the host's list, dropping those before it. */
    static Intent next(TestHost host, Class<?> type) {
        Intent intent;
        // Each call consumes intents: ones for other classes are dropped. It returns null when
        // none for type remain.
        while ((intent = shadowOf(host.app).getNextStartedService()) != null && !intent.getComponent().getClassName().equals(type.getName())) {
        }
        return intent;
    }

    @Test
    public void cacheSurvivesARestart() throws Exception {
        // the screen's own cache file of an older version
        write(host.app, LEGACY, "{\"key\":\"http://old/a.mp3\",\"state\":\"DOWNLOADED\"},{\"key\":\"" + URL + "\",\"state\":\"ERROR\"}");
        server.start();
        open();
        assertFalse(host.app.getFileStreamPath(LEGACY).exists());
        menu(2, "Download");
        // another cache file becomes active while the download runs: the updater records it in audio_cache.dat
        cache().setActiveFile("other_cache.dat");
        host.runStartedServices();
        assertFalse(inForeground());

        // Running services after destroy lets the pending saves finish before the screen is
        // reopened under a new host.
        screen.pause().stop().destroy();
        host.runStartedServices();
        host = new TestHost();
        open();
        // After the reopen, URL is still downloaded and so is the record merged from the old file.
        assertTrue(menu(2, null).endsWith("|Delete download|"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(URL).state);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem("http://old/a.mp3").state);
    }
}
