/*
 * Checks how Playlist steps, shuffles, decides which tracks need expansion, survives a JSON save
 * and load, and reacts to cancellation, all under Robolectric. It also checks that each of four
 * playlist manager services rejects a saved file whose stamp lies in the future, while the intent
 * from createLoadIntent loads it. The playlist helper builds numbered tracks, and walk records the
 * current index after each step, so most assertions compare lists of indices. The staleness check
 * hears the managers' local broadcasts and compares the actions and statuses in the order they
 * arrive.
 */
package com.calvonor.ahsanstudio.app354;

import static org.junit.Assert.*;

import android.app.Service;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

/** The rules the playlist jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets a fresh TestHost
     * and with it the reset static state and service bindings.
     */
    private final TestHost host = new TestHost();

    /**
     * Builds a list of size tracks named t0.wav, t1.wav and so on, with the same names filling the
     * first two arrays and empty last two arrays; size 3 gives t0.wav to t2.wav, and size 0 gives
     * an empty list.
     */
    private static Playlist playlist(int size, Playlist.PlaylistMode mode, Playlist.RepeatMode repeat) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("owner", "list").addTracks(files, files, new String[0], new String[0]);
        builder.playlistMode = mode;
        builder.repeatMode = repeat;
        return builder.build();
    }

    /**
     * The playlist keeps its position between calls, so a second walk on the same list continues
     * from where the first one ended.
     */
    private static List<Integer> walk(Playlist playlist, int steps, boolean forward) {
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < steps; i++) {
            if (forward) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
            } else {
                playlist.previous();
            }
            seen.add(playlist.getCurrentIndex());
        }
        return seen;
    }

    @Test
    public void nextAndPreviousFollowRepeat() {
        Playlist off = playlist(3, Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertEquals(0, off.getCurrentIndex());
        // With repeat OFF, next stops at the last index: from 0 the steps give 1, 2, then 2 again,
        // and previous then gives 1, 0, 0.
        assertEquals(Arrays.asList(1, 2, 2), walk(off, 3, true));
        assertEquals(Arrays.asList(1, 0, 0), walk(off, 3, false));
        Playlist all = playlist(3, Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps both ways: previous from 0 gives 2, 1, 0, 2, and next from 2 then gives
        // 0, 1, 2, 0.
        assertEquals(Arrays.asList(2, 1, 0, 2), walk(all, 4, false));
        assertEquals(Arrays.asList(0, 1, 2, 0), walk(all, 4, true));
        Playlist one = playlist(2, Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        // A manual next still moves under ONE_TRACK, from 0 to 1, and at the last index it stays
        // at 1 instead of wrapping.
        assertEquals(Arrays.asList(1, 1), walk(one, 2, true));
        Playlist empty = playlist(0, Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        // An empty list reports -1 as its current index however it is stepped, and it has no
        // current item.
        assertEquals(Arrays.asList(-1, -1), walk(empty, 2, true));
        assertNull(empty.getCurrentItem());
    }

    @Test
    public void shuffleReordersPlayOrderOnly() {
        // Twenty tracks make a shuffled order equal to 0..19 unlikely, so hasSameOrder is expected
        // to be false, while contentEquals ignores the order.
        Playlist shuffled = playlist(20, Playlist.PlaylistMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        Playlist sequential = playlist(20, Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertTrue(shuffled.contentEquals(sequential));
        assertFalse(shuffled.hasSameOrder(sequential));
        int first = shuffled.getCurrentIndex();
        List<Integer> order = walk(shuffled, 20, true);
        // Twenty manual nexts with ALL_TRACKS run through the whole shuffled order, and the
        // twentieth step wraps back to the starting index.
        assertEquals(first, (int) order.get(19));
        // Sorting the visited indices must give exactly 0..19, so each track plays once per round,
        // and getUrl(i) still maps i to ti.wav: shuffle changes the play order, not the storage.
        List<Integer> sorted = new ArrayList<>(order);
        sorted.sort(null);
        for (int i = 0; i < 20; i++) {
            assertEquals(i, (int) sorted.get(i));
            assertEquals("t" + i + ".wav", shuffled.getUrl(i));
        }
        assertNotEquals(sorted, order);
        // A second round of 19 steps repeats the first round, so wrapping does not reshuffle.
        assertEquals(order.subList(0, 19), walk(shuffled, 19, true));
    }

    @Test
    public void expandableMeansARemotePlaylistFile() {
        assertTrue(Playlist.isExpandable(host.app, R.array.Audioplayer_1587860997_94f669ddcf_track_types, R.array.Audioplayer_1587860997_94f669ddcf_track_files));
        assertFalse(Playlist.isExpandable(host.app, R.array.Audioplayer_1587859691_9c722f66b3_track_types, R.array.Audioplayer_1587859691_9c722f66b3_track_files));
        // Zero resource ids yield false rather than an error.
        assertFalse(Playlist.isExpandable(host.app, 0, 0));
        // Expansion is expected only for absolute http(s) urls ending in .m3u or .pls, matched
        // regardless of case and ignoring the query, whose type is empty or live_stream; a
        // relative c.pls, an mp3, or the type REMOTE or ASSET give false.
        String[] files = {"HTTPS://h/a.M3U?x=1", "http://h/b.pls", "c.pls", "http://h/d.mp3", "http://h/e.pls"};
        String[] types = {"", "live_stream", "", "REMOTE", "ASSET"};
        Boolean[] expected = {true, true, false, false, false};
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], expected[i], Playlist.needsExpansion(AudioItem.TrackType.parse(types[i], files[i]), files[i]));
        }
        // A .pls url on an unreachable local port still builds, and it keeps its url and its
        // LIVE_STREAM type unchanged.
        Playlist unreachable = new Playlist.PlaylistBuilder("o", "l").addTracks(new String[]{"http://localhost:1/x.pls"},
                new String[]{"X"}, new String[]{"D"}, new String[]{"LIVE_STREAM"}).build();
        assertEquals("http://localhost:1/x.pls", unreachable.getUrl(0));
        assertTrue(unreachable.getItem(0).trackType.isLiveStream());
    }

    @Test
    public void jsonRoundTripKeepsTheList() throws IOException {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("owner", "list").addTracks(
                new String[]{"a.wav", "http://h/b.wav", "http://h/live"}, new String[]{"A", "B", "C"},
                new String[]{"da", "db", "dc"}, new String[]{"ASSET", "REMOTE", "LIVE_STREAM"});
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        builder.author = "me";
        Playlist saved = builder.build();
        // The index, the mode and an artist changed after build must also come back from the saved
        // file.
        saved.setCurrentIndex(2);
        saved.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        saved.getItem(1).artist = "Artist";
        // Taking the time before the save lets the test require a stored timestamp no older than
        // the save.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(host.app, "x.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "x.json");
        assertTrue(loader.timestamp >= before);
        Playlist loaded = loader.createPlaylist(host.app);
        assertTrue(loaded.contentEquals(saved));
        assertEquals(2, loaded.getCurrentIndex());
        // Fields never set on the builder come back with their defaults: the folder "audio" and no
        // artwork.
        assertEquals("audio", loaded.folder);
        assertEquals("me", loaded.author);
        assertNull(loaded.artwork);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.playlistMode);
        assertEquals(Playlist.PlaylistSource.AUTOMATIC, loaded.source);
        assertEquals("Artist", loaded.getItem(1).artist);
        assertEquals("db", loaded.getItem(1).description);
        // The type strings decide the kind of each item after the round trip: REMOTE gives a
        // cacheable item, LIVE_STREAM a live stream and ASSET an asset.
        assertTrue(loaded.getItem(1).isCacheable());
        assertTrue(loaded.getItem(2).trackType.isLiveStream());
        assertTrue(loaded.getItem(0).isAsset());
    }

    @Test
    public void cancelStopsBuilderAndLoader() throws IOException {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("o", "l");
        // Cancelling before addTracks makes build return null, and the builder stays cancelled
        // afterwards.
        builder.cancel();
        assertNull(builder.addTracks(new String[]{"a.wav"}, new String[]{"A"}, new String[0], new String[0]).build());
        assertTrue(builder.isCancelled());
        new Playlist.PlaylistLoader(playlist(1, Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF)).save(host.app, "c.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A loader already set to CANCELLED still runs load without error, but it yields no
        // playlist.
        loader.state = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        loader.load(host.app, "c.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.createPlaylist(host.app));
    }

    /** Each manager: a stamp in the future is stale; createLoadIntent (max age 0) takes a file of any age. */
    @Test
    public void stalenessFollowsTheMaxAge() throws Exception {
        // Each manager gets a file named after its own class prefix, and the same name forms its
        // action and broadcast prefix.
        check(Audioplayer_1587859691_9c722f66b3_PlaylistManager.class, "Audioplayer_1587859691_9c722f66b3",
                Audioplayer_1587859691_9c722f66b3_PlaylistManager::createLoadIntent);
        check(Audioplayer_1587860009_c3ac766fbc_PlaylistManager.class, "Audioplayer_1587860009_c3ac766fbc",
                Audioplayer_1587860009_c3ac766fbc_PlaylistManager::createLoadIntent);
        check(Audioplayer_1587860364_47a4c538bb_PlaylistManager.class, "Audioplayer_1587860364_47a4c538bb",
                Audioplayer_1587860364_47a4c538bb_PlaylistManager::createLoadIntent);
        check(Audioplayer_1587860997_94f669ddcf_PlaylistManager.class, "Audioplayer_1587860997_94f669ddcf",
                Audioplayer_1587860997_94f669ddcf_PlaylistManager::createLoadIntent);
    }

    /**
     * For one manager, saves a two-track playlist under name and stamps it a minute in the future,
     * then starts the LOAD action directly, expecting PLAYLIST_NOT_LOADED with status STALE; it
     * then restamps the file and starts the intent from createLoadIntent, expecting
     * PLAYLIST_LOADED with no status.
     */
    private void check(Class<? extends Service> type, String name, BiFunction<Context, String, Intent> createLoadIntent) throws Exception {
        List<String> heard = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the action text after its last dot plus the STATUS extra, so a broadcast
                // is recorded as "PLAYLIST_NOT_LOADED STALE".
                heard.add(intent.getAction().replaceAll(".*\\.", "") + " " + intent.getStringExtra(PlaylistJobsTest.EXTRA + "STATUS"));
            }
        };
        String prefix = PlaylistJobsTest.APP + name + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        // IntentFilter matching requires each category of a broadcast to be in the filter, so
        // broadcasts that carry the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        new Playlist.PlaylistLoader(playlist(2, Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF)).save(host.app, name);
        PlaylistJobsTest.stamp(host.app, name, System.currentTimeMillis() + 60000L);
        host.app.startService(new Intent(prefix + "action.LOAD", null, host.app, type).putExtra(PlaylistJobsTest.EXTRA + "FILENAME", name));
        // Runs the manager to the end of its work, so its broadcast is heard before the file is
        // restamped.
        host.runStartedServices();
        // A stamp of 1 ms makes the file about as old as it can be.
        PlaylistJobsTest.stamp(host.app, name, 1L);
        host.app.startService(createLoadIntent.apply(host.app, name));
        host.runStartedServices();
        assertEquals(name, "[PLAYLIST_NOT_LOADED STALE, PLAYLIST_LOADED null]", heard.toString());
        // Unregistering means the next manager's check starts without this receiver or its list.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
    }
}
