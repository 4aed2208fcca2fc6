/*
 * Runs the playlist work end to end against a local RadioServer: the two screens as Robolectric
 * activities, and the four PlaylistManager services through start intents. listen subscribes to
 * one manager's broadcasts and heard drains what was recorded, so each assertion sees only the
 * broadcasts of the step before it. Saved playlist files are aged with stamp or damaged with write
 * to steer a manager into its STALE, ERROR_LOADING and NOT_FOUND outcomes. openSecondScreen and
 * closeSecondScreen keep at most one second screen alive, and tearDown closes it before the server
 * stops.
 */
package com.calvonor.ahsanstudio.app354;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import stubs.RadioServer;

/** The playlist jobs as the app runs them: both screens, and the four PlaylistManagers driven by intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    static final String APP = "com.calvonor.ahsanstudio.app354.";
    /**
     * The extra keys of the manager intents, such as STATUS, FILENAME and the resource-id extras.
     */
    static final String EXTRA = APP + "PlaylistManager.extra.";
    /**
     * The file the second screen's manager saves its list to; the stale test ages it with stamp.
     */
    static final String SECOND_SCREEN_FILE = "Audioplayer_1587860997_94f669ddcf_playlist.json";
    static final String LIVE = "http://localhost:8354/live";
    /**
     * Started before and stopped after each test, on port 8354, the same port LIVE uses.
     */
    private final RadioServer server = new RadioServer(8354);
    /**
     * Shared by every receiver that listen registers; heard() empties it.
     */
    private final List<String> heard = new ArrayList<>();
    private TestHost host;

    @Before
    public void setUp() {
        host = new TestHost();
        server.start();
    }

    @After
    public void tearDown() {
        closeSecondScreen();
        server.stop();
    }

    /** Records "<BROADCAST>[ <STATUS>]" of every broadcast the manager of screen name sends. */
    private void listen(String name) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(APP + name + ".PlaylistManager.broadcast." + b);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Some broadcasts, such as PLAYLIST_EXPANDED, carry no STATUS, so a status is
                // appended only when present.
                String status = intent.getStringExtra(EXTRA + "STATUS");
                heard.add(intent.getAction().replaceAll(".*\\.", "") + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    private List<String> heard() {
        // Copies and then clears, so the next call returns only what arrived after this one.
        List<String> copy = new ArrayList<>(heard);
        heard.clear();
        return copy;
    }

    private static RecyclerView list(android.app.Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private static String rowTitle(RecyclerView list, int row) {
        // Reads text1 of the row's bound view holder, so the row must be laid out, or
        // findViewHolderForAdapterPosition yields null.
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(android.R.id.text1)).getText().toString();
    }

    /**
     * Rewrites a saved JSON playlist with its timestamp field replaced, so it looks as if it was
     * saved at that time. The assertion checks that the single read call got the whole file.
     */
    static void stamp(Context context, String file, long timestamp) throws Exception {
        File path = context.getFileStreamPath(file);
        byte[] bytes = new byte[(int) path.length()];
        try (FileInputStream in = new FileInputStream(path)) {
            assertEquals(bytes.length, in.read(bytes));
        }
        write(context, file, new JSONObject(new String(bytes, "UTF-8")).put("timestamp", timestamp).toString());
    }

    static void write(Context context, String file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath(file))) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void firstScreenListsItsBundledTracksAndScrollsBackToItsRow() {
        // listIndex 2 is stored before the screen opens. With a 240 dp tall window, a first
        // visible position past 0 shows the list was scrolled toward row 2.
        host.app.getSharedPreferences("Audioplayer_1587859691_9c722f66b3", 0).edit().putInt("listIndex", 2).commit();
        Audioplayer_1587859691_9c722f66b3 first = Robolectric.buildActivity(Audioplayer_1587859691_9c722f66b3.class).setup().get();
        TestHost.idle();
        RecyclerView list = list(first);
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);
        assertEquals("Tone E5", rowTitle(list, 2));
    }

    /** Opens the second screen and runs the manager work it starts, closing the screen opened before. */
    private Audioplayer_1587860997_94f669ddcf openSecondScreen() {
        // Closing first keeps at most one second screen alive and drains the broadcasts its close
        // caused.
        closeSecondScreen();
        secondController = Robolectric.buildActivity(Audioplayer_1587860997_94f669ddcf.class).setup();
        host.runStartedServices();
        return secondController.get();
    }

    /**
     * The open second screen, or null; only openSecondScreen sets it and only closeSecondScreen
     * clears it.
     */
    private ActivityController<Audioplayer_1587860997_94f669ddcf> secondController;

    /** Closes the second screen (which saves its list on stop). */
    private void closeSecondScreen() {
        if (secondController != null) {
            // Full teardown; then the manager work started on stop is run and its broadcasts are
            // discarded.
            secondController.pause().stop().destroy();
            host.runStartedServices();
            heard();
            secondController = null;
        }
    }

    @Test
    public void secondScreenExpandsWhenNotFoundOrStaleAndLoadsWhenSaved() throws Exception {
        listen("Audioplayer_1587860997_94f669ddcf");
        // With no saved file the result is NOT_FOUND, and the list is then expanded from resources
        // and saved; row 3 is the live stream and row 2 the remote tone.
        RecyclerView list = list(openSecondScreen());
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard().toString());
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(LIVE, ((AudioListAdapter) list.getAdapter()).getItem(3).url);
        assertEquals("Remote tone", rowTitle(list, 2));

        // The file now exists and is fresh, so it loads instead of expanding.
        list = list(openSecondScreen());
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", heard().toString());
        assertEquals(LIVE, ((AudioListAdapter) list.getAdapter()).getItem(3).url);

        closeSecondScreen();
        // Dated two days back (2 × 86400000 ms), the saved file is reported STALE and the list is
        // expanded again.
        stamp(host.app, SECOND_SCREEN_FILE, System.currentTimeMillis() - 2 * 86400000L);
        list = list(openSecondScreen());
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard().toString());
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void secondScreenRefreshShowsItsSpinnerUntilExpanded() {
        listen("Audioplayer_1587860997_94f669ddcf");
        Audioplayer_1587860997_94f669ddcf screen = openSecondScreen();
        heard();
        // The refresh item lives in the support toolbar's menu, and its action view is the
        // spinner.
        MenuItem refresh = ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.refresh);
        assertNull(refresh.getActionView());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Clicking Refresh sets the spinner before any manager work runs; it is cleared once the
        // expand and save have run.
        assertNotNull(refresh.getActionView());
        host.runStartedServices();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard().toString());
        assertNull(refresh.getActionView());
    }

    /** Hands the intents, in turn, to one running instance of the manager (as Android does while it works). */
    private void runOnOne(Class<? extends Service> type, Intent... intents) {
        // onStartCommand is called directly with start ids 1, 2, … so every intent is queued
        // before the worker looper, read from mServiceLooper, handles any of them. The test
        // expects CANCEL, sent first, to cancel the load and the expand queued behind it.
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        for (int i = 0; i < intents.length; i++) {
            controller.get().onStartCommand(intents[i], 0, i + 1);
        }
        Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(looper).idle();
        controller.destroy();
        TestHost.idle();
    }

    /**
     * Walks one manager through six steps, each checked against expected. The steps are: expand
     * and save, load, load a file aged one day and a minute, load a truncated file, load a deleted
     * file, and save with no FILENAME extra.
     */
    private void manager(Class<? extends Service> type, String name, Consumer<Playlist> seed) throws Exception {
        listen(name);
        String action = APP + name + ".PlaylistManager.action.";
        String file = name + ".json";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("owner", "list");
        // seed passes a freshly built, empty owner playlist to the manager's static setter before
        // any intent runs.
        seed.accept(builder.build());
        // For every manager, the expand reads the second screen's track arrays and saves the
        // result to file.
        Intent expand = new Intent(action + "EXPAND", null, host.app, type).putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1587860997_94f669ddcf_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1587860997_94f669ddcf_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1587860997_94f669ddcf_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1587860997_94f669ddcf_track_types);
        Intent load = new Intent(action + "LOAD", null, host.app, type).putExtra(EXTRA + "FILENAME", file);
        Intent save = new Intent(action + "SAVE", null, host.app, type);
        String[] expected = {
                "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", "[PLAYLIST_LOADED]", "[PLAYLIST_NOT_LOADED STALE]",
                "[PLAYLIST_NOT_LOADED ERROR_LOADING]", "[PLAYLIST_NOT_LOADED NOT_FOUND]", "[ERROR ERROR_SAVING]"};
        for (int step = 0; step < expected.length; step++) {
            if (step == 2) {
                // A file one day and one minute old is expected to read as STALE.
                stamp(host.app, file, System.currentTimeMillis() - 86400000L - 60000L);
            } else if (step == 3) {
                // Cut-off JSON makes the load fail with ERROR_LOADING.
                write(host.app, file, "{\"timestamp\":");
            } else if (step == 4) {
                assertTrue(host.app.deleteFile(file));
            }
            // Step 0 expands, step 5 saves, and every other step loads.
            host.app.startService(step == 0 ? expand : step == 5 ? save : load);
            host.runStartedServices();
            assertEquals(name + " step " + step, expected[step], heard().toString());
        }
        // After the failed save, the manager's preferences file, named after its prefix, holds
        // ERROR_SAVING under STATUS.
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), host.app.getSharedPreferences(APP + name + ".PlaylistManager", 0).getString("STATUS", null));
        // The same SAVE with FILENAME added succeeds.
        host.app.startService(new Intent(save).putExtra(EXTRA + "FILENAME", file));
        host.runStartedServices();
        assertEquals("[PLAYLIST_SAVED]", heard().toString());
        runOnOne(type, new Intent(action + "CANCEL"), load, expand);
        assertEquals("[ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING]", heard().toString());
    }

    @Test
    public void eachPlaylistManagerLoadsExpandsSavesAndCancels() throws Exception {
        manager(Audioplayer_1587859691_9c722f66b3_PlaylistManager.class, "Audioplayer_1587859691_9c722f66b3",
                Audioplayer_1587859691_9c722f66b3_PlaylistManager::setCurrentPlaylist);
        manager(Audioplayer_1587860009_c3ac766fbc_PlaylistManager.class, "Audioplayer_1587860009_c3ac766fbc",
                Audioplayer_1587860009_c3ac766fbc_PlaylistManager::setSharedPlaylist);
        manager(Audioplayer_1587860364_47a4c538bb_PlaylistManager.class, "Audioplayer_1587860364_47a4c538bb",
                Audioplayer_1587860364_47a4c538bb_PlaylistManager::setCurrentPlaylist);
        manager(Audioplayer_1587860997_94f669ddcf_PlaylistManager.class, "Audioplayer_1587860997_94f669ddcf",
                Audioplayer_1587860997_94f669ddcf_PlaylistManager::setSharedPlaylist);
        // After its run, the third manager's current playlist holds four tracks, as many as the
        // second screen's arrays give when expanded.
        assertEquals(4, Audioplayer_1587860364_47a4c538bb_PlaylistManager.getCurrentPlaylist().size());
    }
}
