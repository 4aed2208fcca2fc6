/*
 * Exercises the track info dialog of two audio activities and the UrlMetadataTask status lookup
 * behind it. The dialog is reached by a long press on a list row and the first entry of the
 * context menu. Each screen is opened with a new TestHost, and the second screen also gets a
 * RadioServer on the default port, with or without a status page. Retriever data is keyed by asset
 * offset through asset, info and text read the latest showing support AlertDialog, and await polls
 * a condition while idling the main looper so that background results can post. The @After hook
 * stops whatever server a test started.
 */
package com.calvonor.ahsanstudio.app354;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import stubs.RadioServer;

/** Track info through the row context menu of both audio screens. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private RadioServer server;
    /**
     * Only openSecondScreen sets this; the rotation test uses it to run the services started after
     * the dialog is cancelled.
     */
    private TestHost host;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void a1BundledTrackShowsInfoOrToast() throws Exception {
        Activity first = openFirstScreen().get();
        // Row 0 of the first screen shows a progress dialog and then info with a title and
        // description; the artist and status sections stay hidden.
        trackInfo(first, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await(() -> info() != null);
        assertEquals("Tone A4", text(R.id.title_text));
        assertEquals("A 440 Hz sine tone, 2 seconds.", text(R.id.description_text));
        assertNull(text(R.id.artist_text));
        assertNull(text(R.id.shoutcast_text));
        info().dismiss();

        // A retriever failure on the second bundled file must end in a toast naming the file, with
        // no dialog left showing.
        ShadowMediaMetadataRetriever.addException(asset(first, "tone_c523.wav"), new IllegalArgumentException());
        trackInfo(first, 1);
        await(() -> "tone_c523.wav".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void a2BundledTrackShowsTags() throws Exception {
        Activity second = openSecondScreen(true).get();
        DataSource file = asset(second, "tone_a440.wav");
        // Tags registered under the asset key must appear in the artist, album and year sections.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tester");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        trackInfo(second, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await(() -> info() != null);
        assertEquals("Tone A4", text(R.id.title_text));
        assertEquals("Tester", text(R.id.artist_text));
        assertEquals("Tones", text(R.id.album_text));
        assertEquals("2020", text(R.id.year_text));
        assertEquals("A 440 Hz sine tone, 2 seconds.", text(R.id.description_text));
    }

    @Test
    public void a2LiveStreamShowsServerStatus() throws Exception {
        // On the second screen row 3 is the live stream; its title gains the song title after a
        // blank line, and the status section lists the figures from the server's page.
        trackInfo(openSecondScreen(true).get(), 3);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await(() -> info() != null);
        assertEquals("Stand-in live stream\n\n" + RadioServer.SONG_TITLE, text(R.id.title_text));
        assertEquals("Stream status: online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 64 kbps",
                text(R.id.shoutcast_text));
        assertEquals("The live stream of the local test server.", text(R.id.description_text));
    }

    @Test
    public void a2LiveStreamWithoutStatusPageShowsTitleOnly() throws Exception {
        // Without a status page the title stays plain and the status section is hidden.
        trackInfo(openSecondScreen(false).get(), 3);
        await(() -> info() != null);
        assertEquals("Stand-in live stream", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));
        assertEquals("The live stream of the local test server.", text(R.id.description_text));
    }

    @Test
    public void dialogAndLookupSurviveRotationAndCancelStopsLookup() {
        ActivityController<Audioplayer_1587860997_94f669ddcf> controller = openSecondScreen(true);
        List<Runnable> lookups = new ArrayList<>();
        // Collecting AsyncTask work instead of running it lets the activity be recreated while the
        // lookup is pending; running it afterwards shows that the result reaches the new activity.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        trackInfo(controller.get(), 0);
        controller.recreate();
        lookups.forEach(Runnable::run);
        TestHost.idle();
        assertEquals("Tone A4", text(R.id.title_text));
        // A second recreate checks that the shown dialog comes back with its content.
        controller.recreate();
        assertEquals("Tone A4", text(R.id.title_text));
        info().cancel();
        // Runs any services started while the dialog was shown or cancelled.
        host.runStartedServices();

        lookups.clear();
        trackInfo(controller.get(), 1);
        // Cancelling the progress dialog before the queued lookup runs must leave no dialog
        // showing once the lookup finishes.
        ShadowDialog.getLatestDialog().cancel();
        TestHost.idle();
        lookups.forEach(Runnable::run);
        TestHost.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void statusLookupReadsTheFiguresInPageOrder() throws Exception {
        server = new RadioServer(0);
        server.start();
        // Two listening clients are connected before the lookup, and the page is expected to
        // report 2 current, 2 peak and 1 unique listener.
        Socket first = listen();
        Socket second = listen();
        AudioData data = (AudioData) lookup("http://localhost:" + server.getPort() + "/live")[0];
        assertEquals(2, data.currentListeners);
        assertEquals(1, data.streamStatus);
        assertEquals(2, data.peakListeners);
        assertEquals(32, data.maxListeners);
        assertEquals(1, data.uniqueListeners);
        assertEquals(64, data.bitrate);
        assertEquals(RadioServer.SONG_TITLE, data.getSongTitle());
        first.close();
        second.close();
    }

    @Test
    public void statusLookupErrorCodes() throws Exception {
        server = new RadioServer(0, false);
        server.start();
        String stream = "http://localhost:" + server.getPort() + "/live";
        // A server without a status page maps to code -1 with "Not Found", a stopped server to -2
        // with a message, and a non-http scheme or text that is no url to -3, the first of these
        // with a null message.
        assertArrayEquals(new Object[]{-1, "Not Found"}, lookup(stream));
        server.stop();
        Object[] refused = lookup(stream);
        assertEquals(-2, refused[0]);
        assertNotNull(refused[1]);
        assertArrayEquals(new Object[]{-3, null}, lookup("ftp://localhost/live"));
        assertEquals(-3, lookup("no url")[0]);
    }

    /** A stream client of the stand-in server, counted once its audio arrives. */
    private Socket listen() throws Exception {
        Socket socket = new Socket("localhost", server.getPort());
        socket.getOutputStream().write("GET /live HTTP/1.0\r\n\r\n".getBytes("ISO-8859-1"));
        int read = 0;
        // Reads 512-byte chunks until at least 300 bytes have arrived or the stream ends, so that
        // the server is already sending audio to this client.
        for (int n = 0; n < 300 && read >= 0; n += read) {
            read = socket.getInputStream().read(new byte[512]);
        }
        return socket;
    }

    /** What a status lookup of the url gives: the data, or the error code and message. */
    private static Object[] lookup(String url) throws Exception {
        // Either callback sets result[0], so it doubles as the done flag for await; onUpdate
        // leaves it unset.
        final Object[] result = new Object[2];
        new UrlMetadataTask(new UrlMetadataTask.OnlineMetadataListener() {
            @Override
            public void onError(int code, String message) {
                result[0] = code;
                result[1] = message;
            }

            @Override
            public void onSuccess(AudioData data) {
                result[0] = data;
            }

            @Override
            public void onUpdate(int progress) {
            }
        }).execute(url);
        await(() -> result[0] != null);
        return result;
    }

    private static ActivityController<Audioplayer_1587859691_9c722f66b3> openFirstScreen() {
        // The host is created only for its constructor's resets and service bindings, and it is
        // not kept.
        new TestHost();
        ActivityController<Audioplayer_1587859691_9c722f66b3> controller = Robolectric.buildActivity(Audioplayer_1587859691_9c722f66b3.class).setup();
        TestHost.idle();
        return controller;
    }

    private ActivityController<Audioplayer_1587860997_94f669ddcf> openSecondScreen(boolean statusPage) {
        // The server is already listening when the activity is built and the services it starts
        // are run.
        server = new RadioServer(RadioServer.DEFAULT_PORT, statusPage);
        server.start();
        host = new TestHost();
        ActivityController<Audioplayer_1587860997_94f669ddcf> controller = Robolectric.buildActivity(Audioplayer_1587860997_94f669ddcf.class).setup();
        host.runStartedServices();
        return controller;
    }

    /**
     * The key under which the retriever finds a bundled file as the app opens it (by default the
     * key holds the identity of the app's descriptor, which a test cannot know beforehand).
     */
    private static DataSource asset(Activity activity, String name) throws Exception {
        // The transform keys descriptor sources as "asset@" plus the offset, so the key built here
        // from the file's start offset equals the key that the app's own open produces.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor file = activity.getAssets().openFd("audio/" + name)) {
            return DataSource.toDataSource("asset@" + file.getStartOffset());
        }
    }

    /** Long-presses a row and picks "Track info" from its context menu. */
    private static void trackInfo(Activity activity, int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Without measure and layout the RecyclerView has no row children; a layout of 480 by 2000
        // attaches enough rows for getChildAt(row) up to row 3.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.getChildAt(row).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The menu's first entry must be "Track info" before it is clicked.
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
    }

    private static Dialog info() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The context menu is a platform AlertDialog and ProgressDialog extends it, so checking
        // for the support AlertDialog singles out the info dialog.
        return dialog instanceof AlertDialog && dialog.isShowing() ? dialog : null;
    }

    /** A shown section's text; null when the dialog hides it. */
    private static String text(int id) {
        View view = info().findViewById(id);
        // A section the dialog hides gives null, so an assertNull states that the section is
        // absent.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times with 20 ms sleeps, about ten seconds, idling the main looper each
        // time, and fails if the condition is still false at the end.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            TestHost.idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
