/*
 * Checks the rules AudioService follows beneath the screens, mostly by driving the service
 * directly. tones builds throwaway playlists, play sends the service's play action with a track
 * index, ended waits for a track to end and reports what plays next, and heard records local
 * broadcasts. The tests cover which track follows an ended one under each repeat and shuffle mode,
 * and retries of a failing stream. They also cover a play that waits for its list to load, how
 * storage-permission answers map to sound types, binding around stop and start, and a sound that
 * cannot be fetched.
 */
package com.calvonor.ahsanstudio.app354;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The rules under the playback jobs: what follows an ended track, retries, load-then-play, sound types. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest extends PlaybackBase {
    /**
     * The prefix shared by the service intents' extra keys; TRACK_INDEX, ERROR_MESSAGE and the
     * load extras are appended to it.
     */
    static final String EXTRA = "com.calvonor.ahsanstudio.app354.extra.";

    /** size copies of one bundled tone, titled t0, t1, ... */
    static Playlist tones(String id, int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "tone_a440.wav";
            titles[i] = "t" + i;
        }
        return new Playlist.PlaylistBuilder(id, "list").addTracks(files, titles, new String[0], new String[0]).build();
    }

    /**
     * Starts the service with its own play action for the given index of the playlist it holds,
     * and runs the intent through host at once.
     */
    void play(int index) {
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", index);
        host.run(play);
    }

    /**
     * Waits 3.1 s, past the end of one track, then returns the playing index, or -1 once playback
     * has stopped. For example, playing 18 of 20 with repeat off gives 19, then -1.
     */
    int ended() {
        idle(3100);
        return service.isPlaying() ? service.getPlaylist().getCurrentIndex() : -1;
    }

    /**
     * Registers for the given actions and returns the live list the receiver appends to. Each
     * entry is the last dot-separated part of the action plus the ERROR_MESSAGE extra, which
     * string concatenation prints as null when it is absent.
     */
    List<String> heard(String... actions) {
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().replaceAll(".*\\.", "") + " " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);
        return heard;
    }

    @Test
    public void anEndedTrackIsFollowedAsTheModesSay() {
        Playlist list = tones("owner", 20);
        service.setPlaylist(list);
        // After index 18 ends, 19 plays; after 19, the last, ends, playback stops and no current
        // item is left.
        play(18);
        assertEquals(19, ended());
        assertEquals(-1, ended());
        assertNull(service.getCurrentItem());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(5);
        // Repeat one restarts track 5 from its start, so the position read right after is under a
        // second.
        assertEquals(5, ended());
        assertTrue(service.getCurrentPosition() < 1000);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(19);
        // Repeat all wraps from the last index, 19, back to 0.
        assertEquals(0, ended());
        // Shuffled, a full round with repeat all plays every track once, not in list order.
        list.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        list.shuffle();
        List<Integer> inOrder = new ArrayList<>();
        List<Integer> played = new ArrayList<>();
        // inOrder is 1, 2, …, 19, 0, the order that playing on from 0 gives without shuffle;
        // played must hold all 20 indexes and still differ from it.
        for (int i = 1; i <= 20; i++) {
            inOrder.add(i % 20);
            played.add(ended());
        }
        assertEquals(20, new HashSet<>(played).size());
        assertNotEquals(inOrder, played);
        // Shuffle off again: list order.
        list.playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        // With SEQUENTIAL set on the list itself, playing 3 is followed by 4 and then 5.
        play(3);
        assertEquals(4, ended());
        assertEquals(5, ended());
    }

    @Test
    public void aListReloadedWhileShuffleIsOnPlaysShuffled() {
        Activity a = open(SCREENS[1]);
        tap(a.findViewById(R.id.indicator_shuffle));
        menu(a, R.id.repeat_mode_all);
        // A shuffle keeps the list's cyclic order once in six, so ten reloads by Refresh leave nothing to chance.
        boolean shuffled = false;
        // Of the 4! = 24 orders, the 4 rotations keep the cyclic order, giving 4/24 = 1/6. So all
        // ten rounds stay unshuffled with a chance of (1/6)^10, under one in sixty million.
        for (int round = 0; round < 10; round++) {
            menu(a, R.id.refresh);
            tap(row(a, 0));
            for (int i = 0; i < 4; i++) {
                int from = service.getPlaylist().getCurrentIndex();
                // A step counts as shuffled when the next index is not from + 1 wrapped at 4; for
                // example, anything but 0 after 3.
                shuffled |= ended() != (from + 1) % 4;
            }
        }
        assertTrue(shuffled);
    }

    @Test
    public void aFailingStreamIsRetriedThreeTimesThenStopsWithAnError() {
        // Counts MediaPlayer instances as the shadow creates them; every source gets 3 s of media
        // whose playback errors half a second in.
        final int[] players = {0};
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3000, 0);
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        List<String> errors = heard("com.calvonor.ahsanstudio.app354.broadcast.ERROR");
        String[] files = {"http://localhost:8354/live", "tone_a440.wav"};
        service.setPlaylist(new Playlist.PlaylistBuilder("owner", "list").addTracks(files, files, new String[0], new String[]{"LIVE_STREAM", "ASSET"}).build());
        // The second start of the stream gets a fresh budget.
        for (int round = 0; round < 2; round++) {
            players[0] = 0;
            play(0);
            idle(3000);
            // Four players per start: the first one and three retries, after which the service
            // stops.
            assertEquals(4, players[0]);
            assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        }
        players[0] = 0;
        // The asset fails too, yet gets one player and no retry; by then three errors have been
        // heard in all, the last carrying the message asserted.
        play(1);
        idle(3000);
        assertEquals(1, players[0]);
        assertEquals(3, errors.size());
        assertEquals("ERROR Unable to start the audio service.", errors.get(2));
    }

    /**
     * Builds a play intent for index 1, titled t1, of the playlist other. It carries a
     * PendingIntent for the load intent of Audioplayer_1587860997_94f669ddcf_PlaylistManager for
     * file, so the service has to load that list before it can play.
     */
    Intent playAfterLoading(String file) {
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYLIST_ID", "other");
        play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audioplayer_1587860997_94f669ddcf_PlaylistManager.getActionPrefix());
        play.putExtra(EXTRA + "TITLE", "t1");
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, RequestCodes.next(),
                Audioplayer_1587860997_94f669ddcf_PlaylistManager.createLoadIntent(host.app, file), 0));
        return play;
    }

    @Test
    public void aPlayWaitingForItsListEndsWithTheLoad() throws IOException {
        // other.json holds a saved three-tone list with the id other, while the service starts out
        // holding owner.
        new Playlist.PlaylistLoader(tones("other", 3)).save(host.app, "other.json");
        service.setPlaylist(tones("owner", 3));
        // Before the load runs, the now-playing text already shows the awaited title; a failed
        // load of the missing file empties it.
        host.run(playAfterLoading("missing.json"));
        assertEquals("t1", service.getNowPlayingText());
        host.runStartedServices();
        assertEquals("", service.getNowPlayingText());
        host.run(playAfterLoading("other.json"));
        // With autoplay turned off while the load is pending, owner stays in place and playback
        // stays stopped.
        service.setAutoPlay(false);
        host.runStartedServices();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("owner", service.getPlaylist().id);
        // Run straight through, the load replaces the list with other and plays its index 1.
        host.run(playAfterLoading("other.json"));
        host.runStartedServices();
        assertEquals("other", service.getPlaylist().id);
        assertEquals("t1", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void permissionAnswersMapToTheSoundTypes() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String[] entries = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] toasts = {"Could not get the selected item.", "No playlist."};
        for (int s = 0; s < 2; s++) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(SCREENS[s]).setup();
            host.runStartedServices();
            Activity a = controller.get();
            for (int i = 0; i < 3; i++) {
                contextMenu(a, 0, entries[i]);
                answerPermission(a, true);
                assertEquals(types[i], shadowOf(host.app).getNextStartedService().getIntExtra("com.calvonor.ahsanstudio.app354.SetRingtoneService.RINGTONE_TYPE", 0));
                // Once granted, the entry starts the service at once.
                shadowOf(host.app).grantPermissions(STORAGE);
                contextMenu(a, 0, entries[i]);
                assertEquals(types[i], shadowOf(host.app).getNextStartedService().getIntExtra("com.calvonor.ahsanstudio.app354.SetRingtoneService.RINGTONE_TYPE", 0));
                shadowOf(host.app).denyPermissions(STORAGE);
            }
            contextMenu(a, 0, entries[1]);
            // A denied answer starts no service.
            answerPermission(a, false);
            assertNull(shadowOf(host.app).getNextStartedService());
            // An answer that reaches the screen recreated meanwhile finds no pending row, or no
            // playlist yet.
            contextMenu(a, 0, entries[1]);
            controller.recreate();
            // A 0 in the results array is PERMISSION_GRANTED; which toast appears depends on the
            // screen, in the order of toasts.
            controller.get().onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{0});
            assertEquals(toasts[s], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aScreenStoppedBeforeThePlayerConnectsUnbindsAndBindsAgainOnStart() {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).create().start();
            ServiceConnection player = ReflectionHelpers.getField(controller.get(), "playerConnection");
            controller.stop();
            assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(player));
            controller.start();
            assertTrue(shadowOf(host.app).getBoundServiceConnections().contains(player));
        }
    }

    @Test
    public void aSoundThatCannotBeFetchedIsReportedAndNotSet() {
        List<String> heard = heard("com.calvonor.ahsanstudio.app354.SetRingtoneService.RINGTONE_SET",
                "com.calvonor.ahsanstudio.app354.SetRingtoneService.ERROR");
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra("com.calvonor.ahsanstudio.app354.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("http://localhost:8354/error", "Broken", "", AudioItem.TrackType.REMOTE));
        intent.putExtra("com.calvonor.ahsanstudio.app354.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        host.run(intent);
        assertEquals("[ERROR null]", heard.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
