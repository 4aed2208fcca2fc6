/*
 * Base for the Playback tests. Each test gets a RadioServer on port 8354, started before and
 * stopped after, plus a fresh TestHost and its AudioService. The helpers open either audio screen,
 * lay out its list so rows exist, read texts, and advance the main looper clock. They also perform
 * taps, options-menu picks and context-menu choices; tap() and menu() additionally run the
 * services the gesture started. answerPermission replays the system's storage permission answer,
 * and assertControls checks that exactly one of play and pause is visible.
 */
package com.calvonor.ahsanstudio.app354;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

import stubs.RadioServer;

/** The host, the stand-in radio server and a user's gestures on the two audio screens, for the Playback tests. */
abstract class PlaybackBase {
    /**
     * A generic array can't be created directly, hence the raw array and the suppressed warning.
     */
    @SuppressWarnings("unchecked")
    static final Class<? extends Activity>[] SCREENS = new Class[]{Audioplayer_1587859691_9c722f66b3.class, Audioplayer_1587860997_94f669ddcf.class};
    static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final RadioServer server = new RadioServer(8354);
    TestHost host;
    AudioService service;

    @Before
    public void setUp() {
        server.start();
        host = new TestHost();
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    Activity open(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // Runs the services the screen started while coming up.
        host.runStartedServices();
        return activity;
    }

    static View row(Activity a, int index) {
        RecyclerView list = a.findViewById(R.id.recycler);
        list.measure(0, 0);
        // A fixed 480x800 layout creates the visible holders. A row outside it has no holder, and
        // .itemView then throws a NullPointerException.
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    static String rowTitle(Activity a, int index) {
        return ((TextView) row(a, index).findViewById(android.R.id.text1)).getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void idle(long millis) {
        // Advances the main looper's clock by millis and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void tap(View view) {
        view.performClick();
        host.runStartedServices();
    }

    void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        host.runStartedServices();
    }

    /** Long-presses a row and picks the entry with that label from its context menu. */
    static void contextMenu(Activity a, int index, String label) {
        row(a, index).performLongClick();
        TestHost.idle();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched by their toString against label.
            if (label.equals(entries.getItemAtPosition(i).toString())) {
                shadowOf(entries).performItemClick(i);
                TestHost.idle();
                return;
            }
        }
        fail("no " + label);
    }

    /** Answers the screen's storage permission request as the system dialog does. */
    void answerPermission(Activity a, boolean grant) {
        // The screen asks through an activity-for-result request. The assert checks that storage
        // is the only permission named.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertArrayEquals(new String[]{STORAGE}, names);
        if (grant) {
            // The grant is made before the result is delivered, so the screen's own check sees it.
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        // Result code 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant ? 0 : -1}));
    }

    static void assertControls(Activity a, boolean playing) {
        assertEquals(playing ? View.GONE : View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, a.findViewById(R.id.pause).getVisibility());
    }

    static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until end of stream in 8 KB chunks, then closes the stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
