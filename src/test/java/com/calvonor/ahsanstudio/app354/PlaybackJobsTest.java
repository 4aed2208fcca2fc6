/*
 * Drives both audio screens in SCREENS through the playback jobs a user runs, and checks the
 * shared AudioService, the views and the stored preferences after each step. Each test opens
 * screens with open, acts through tap, menu and contextMenu, and lets time pass with idle so that
 * playing tracks advance or end. It then reads the service state next to the on-screen text. Most
 * tests run the same job on each screen in turn; where both screens are open at once, the test
 * checks that one screen's controls leave the other screen's playing list alone.
 */
package com.calvonor.ahsanstudio.app354;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** The playback jobs a user runs on both audio screens (the first: bundled tones; the second: tones, a remote file, a live stream). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest extends PlaybackBase {
    /**
     * Plays row 1 and follows it through progress, a drag seek, pause with its blinking time,
     * resume and stop. On either screen the test expects row 1 to be a track that runs 0:03.
     */
    @Test
    public void tapRowPlaysAndTheControlsFollow() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity a = open(screen);
            tap(row(a, 1));
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            assertEquals(rowTitle(a, 1), text(a, R.id.track_title));
            assertEquals("0:03", text(a, R.id.time_total));
            assertControls(a, true);
            // After one second of play the elapsed time reads 0:01, and the bar, which counts
            // milliseconds, is at least 1000.
            idle(1000);
            SeekBar bar = a.findViewById(R.id.seekbar);
            assertEquals("0:01", text(a, R.id.time_current));
            assertTrue(bar.getProgress() >= 1000);
            // A drag to two thirds of the bar seeks to 2 s of the 3 s track.
            float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 2 / 3f;
            long now = SystemClock.uptimeMillis();
            // A down and an up at the same point and time make a tap on the bar, which the test
            // expects to land the position on exactly 2000 ms.
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
            TestHost.idle();
            assertEquals(2000, service.getCurrentPosition());
            assertEquals("0:02", text(a, R.id.time_current));
            tap(a.findViewById(R.id.pause));
            assertEquals(AudioService.PlaybackState.Paused, service.getState());
            assertControls(a, false);
            // While paused, the elapsed time blinks: it is hidden half a second in and shown again
            // a second in.
            idle(500);
            assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
            idle(500);
            assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());
            tap(a.findViewById(R.id.play));
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            assertControls(a, true);
            // Stop from the options menu sets the title to No track and resets both the elapsed
            // time and the bar to zero.
            menu(a, R.id.stop);
            assertEquals(AudioService.PlaybackState.Stopped, service.getState());
            assertEquals("No track", text(a, R.id.track_title));
            assertEquals("0:00", text(a, R.id.time_current));
            assertEquals(0, bar.getProgress());
            assertControls(a, false);
        }
    }

    /**
     * Runs next and previous on each screen while the other is open too; on the second pass the
     * second screen plays, so the first one becomes the other.
     */
    @Test
    public void nextAndPreviousMoveThroughTheList() {
        Activity[] screens = {open(SCREENS[0]), open(SCREENS[1])};
        for (int s = 0; s < 2; s++) {
            // other is the screen not playing: the second screen when s = 0, the first when s = 1.
            Activity a = screens[s], other = screens[1 - s];
            tap(row(a, 0));
            tap(a.findViewById(R.id.next));
            assertEquals(rowTitle(a, 1), service.getCurrentItem().title);
            assertEquals(rowTitle(a, 1), text(a, R.id.track_title));
            assertTrue(row(a, 1).isActivated());
            tap(a.findViewById(R.id.prev));
            assertEquals(rowTitle(a, 0), service.getCurrentItem().title);
            assertTrue(row(a, 0).isActivated());
            // The service plays the other screen's list: its buttons move only its own cursor.
            Playlist playing = service.getPlaylist();
            tap(other.findViewById(R.id.next));
            assertTrue(row(other, 1).isActivated());
            tap(other.findViewById(R.id.prev));
            assertTrue(row(other, 0).isActivated());
            // The same Playlist object and the same current track after the other screen's taps
            // show that its cursor moves locally and playback goes on.
            assertSame(playing, service.getPlaylist());
            assertEquals(rowTitle(a, 0), service.getCurrentItem().title);
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
        }
        // The second screen refreshes its list while a track plays: the new list goes on from the playing row.
        Activity second = screens[1];
        tap(row(second, 2));
        menu(second, R.id.refresh);
        assertTrue(row(second, 2).isActivated());
        tap(second.findViewById(R.id.next));
        assertEquals(rowTitle(second, 3), service.getCurrentItem().title);
    }

    /**
     * Sets each repeat mode and shuffle, both from the indicator icons and from the options menu.
     * After each change it checks the toast, the value stored under REPEAT_MODE or PLAYLIST_MODE,
     * the indicator drawable, and what the service plays once a track ends.
     */
    @Test
    public void shuffleAndRepeatFromButtonsAndMenus() {
        // Both screens write this one preferences file, so the second pass starts from what the
        // first left. Each pass ends with repeat and shuffle off, and the second pass's first tap
        // is expected to move repeat from off to ONE_TRACK.
        SharedPreferences prefs = host.app.getSharedPreferences("com.calvonor.ahsanstudio.app354.AudioActivity", 0);
        for (Class<? extends Activity> screen : SCREENS) {
            Activity a = open(screen);
            // last is the index of the final row, taken from the adapter count; for example, 2 for
            // three rows.
            int last = ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount() - 1;
            ImageView repeat = a.findViewById(R.id.indicator_repeat);
            tap(repeat);
            assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
            assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
            assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
            tap(row(a, last));
            // 3.1 s is past the end of a 3 s track; with repeat one, the same last row plays
            // again.
            idle(3100);
            assertEquals(last, service.getPlaylist().getCurrentIndex());
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            menu(a, R.id.repeat_mode_all);
            assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
            assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
            // With repeat all, the end of the last row wraps to index 0.
            idle(3100);
            assertEquals(0, service.getPlaylist().getCurrentIndex());
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            menu(a, R.id.repeat_mode_off);
            tap(row(a, last));
            idle(3100);
            // With repeat off, the end of the last row stops playback and clears the title.
            assertEquals(AudioService.PlaybackState.Stopped, service.getState());
            assertEquals("No track", text(a, R.id.track_title));
            Menu options = shadowOf(a).getOptionsMenu();
            // onPrepareOptionsMenu is called by hand so that the menu's check marks reflect the
            // modes just changed.
            a.onPrepareOptionsMenu(options);
            assertTrue(options.findItem(R.id.repeat_mode_off).isChecked());

            ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
            // The color filter before the tap marks the off state: turning shuffle on must change
            // it, and turning it off must restore an equal one.
            Object off = shuffle.getColorFilter();
            tap(shuffle);
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
            assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
            assertNotEquals(off, shuffle.getColorFilter());
            a.onPrepareOptionsMenu(options);
            assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
            menu(a, R.id.shuffle_mode_off);
            assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
            assertEquals(off, shuffle.getColorFilter());
            // With shuffle off again, each ended track is followed by the next row.
            tap(row(a, 0));
            // i runs from 1 to last: each 3.1 s wait ends one track, and the index moves up by
            // one.
            for (int i = 1; i <= last; i++) {
                idle(3100);
                assertEquals(i, service.getPlaylist().getCurrentIndex());
            }
        }
    }

    /**
     * Screen s plays its row s + 1 and shares it from the options menu as a plain-text
     * ACTION_SEND. The context menu on row 0 then shares that row, not the playing one.
     */
    @Test
    public void shareFromTheMenuAndFromARow() {
        // The expected share text for each screen: the title, and for the second screen's remote
        // row also its URL.
        String[] playing = {"Listening to Tone C5", "Listening to Remote tone http://localhost:8354/audio/remote.wav"};
        for (int s = 0; s < 2; s++) {
            Activity a = open(SCREENS[s]);
            tap(row(a, s + 1));
            menu(a, R.id.share);
            Intent send = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertEquals(playing[s], send.getStringExtra(Intent.EXTRA_TEXT));
            contextMenu(a, 0, "Share");
            assertEquals("Listening to Tone A4", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /**
     * Sets a sound from a row's context menu while both storage permission and the system
     * write-settings permission are missing. It then compares the bytes of the new default sound
     * with its source.
     */
    @Test
    public void setAsSoundThroughTheSettingsAndStorageSteps() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        String[] entries = {"Set as alarm sound", "Set as notification sound"};
        int[] types = {RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_NOTIFICATION};
        Activity a = null;
        for (int s = 0; s < 2; s++) {
            a = open(SCREENS[s]);
            // Storage permission is denied again on each pass so that the request path runs on
            // both screens.
            shadowOf(host.app).denyPermissions(STORAGE);
            // The second screen is asked to explain the storage request first.
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, s == 1);
            // With write-settings refused, the flow shows a dialog to confirm and then starts
            // ACTION_MANAGE_WRITE_SETTINGS for a result.
            shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
            contextMenu(a, s + 1, entries[s]);
            confirm();
            Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            // The permission is granted before RESULT_OK is delivered, so the screen, back from
            // settings, goes on to the storage step.
            shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
            // Only the second screen, which is told to show a rationale, puts up a second dialog
            // to confirm.
            if (s == 1) {
                confirm();
            }
            answerPermission(a, true);
            // Runs the work the granted request started. After it, the default sound of the chosen
            // type must hold the same bytes as the bundled asset or the remote file.
            host.runStartedServices();
            InputStream source = s == 0 ? host.app.getAssets().open("audio/tone_c523.wav")
                    : new URL("http://localhost:8354/audio/remote.wav").openStream();
            assertArrayEquals(bytes(source), bytes(host.app.getContentResolver().openInputStream(
                    RingtoneManager.getActualDefaultRingtoneUri(host.app, types[s]))));
        }
        // After the loop, a is the second screen; its row 3 is a live stream, which is refused
        // with a toast before any service starts.
        contextMenu(a, 3, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    /**
     * Clicks the positive button of the latest AppCompat dialog, then idles the main looper so the
     * click's work has run before the next assertion.
     */
    static void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
    }
}
