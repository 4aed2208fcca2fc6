/*
 * Checks the home screen. It is the launcher entry, and its grid shows three cells with titles and
 * icons. Tapping opens the two audio screens, or the store page with a web and then a toast
 * fallback. Up on either audio screen returns home, and on large screens the column count follows
 * a target width. grid() opens the screen and polls until icons appear, and tap() clicks a cell
 * and returns the next activity the app started.
 */
package com.calvonor.ahsanstudio.app354;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final TestHost host = new TestHost();
    /**
     * Built but not started: grid() calls setup(), so each test opens the screen once.
     */
    private final ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class);

    /** Opens the home screen and waits (up to 10 s) for Glide's icons in its grid. */
    private RecyclerView grid() throws InterruptedException {
        RecyclerView grid = (RecyclerView) controller.setup().get().findViewById(R.id.recycler);
        // Polls up to 100 times, 100 ms apart, stopping early at 3 icons. The grid is returned
        // either way, so a missing icon fails the caller's asserts.
        for (int i = 0; i < 100 && icons(grid) < 3; i++) {
            Thread.sleep(100);
            TestHost.idle();
        }
        return grid;
    }

    private static int icons(RecyclerView grid) {
        int n = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Counts cells whose icon view has a drawable set.
            n += ((ImageView) grid.getChildAt(i).findViewById(R.id.icon)).getDrawable() != null ? 1 : 0;
        }
        return n;
    }

    private Intent tap(RecyclerView grid, int cell) {
        grid.getChildAt(cell).performClick();
        TestHost.idle();
        // Null when the click started no activity.
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void startShowsThreeCellsWithIcons() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        // The first launcher activity found for the package must be HomeActivity.
        assertEquals(HomeActivity.class.getName(), host.app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name);
        RecyclerView grid = grid();
        // The expected titles, in cell order.
        int[] titles = {R.string.Audioplayer_1587859691_9c722f66b3_activity_title,
                R.string.Audioplayer_1587860997_94f669ddcf_activity_title, R.string.Googleplay_1587861435_417e4a2f02_title};
        assertEquals(3, grid.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(host.app.getString(titles[i]), ((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        assertEquals(3, icons(grid));
    }

    @Test
    public void tapsOpenTheScreensAndTheStoreLink() throws Exception {
        RecyclerView grid = grid();
        assertEquals(Audioplayer_1587859691_9c722f66b3.class.getName(), tap(grid, 0).getComponent().getClassName());
        assertEquals(Audioplayer_1587860997_94f669ddcf.class.getName(), tap(grid, 1).getComponent().getClassName());
        Intent store = tap(grid, 2);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.calvonor.ahsanstudio.app354", store.getDataString());
    }

    @Test
    public void storeLinkFallsBackToTheWebThenToAToast() throws Exception {
        RecyclerView grid = grid();
        // From here a start fails unless some activity resolves the intent. The market link then
        // records nothing and a toast is shown.
        shadowOf(host.app).checkActivities(true);
        assertNull(tap(grid, 2));
        assertEquals(host.app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        ComponentName browser = new ComponentName("org.browser", "org.browser.Browser");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        // With a browser registered for http VIEW, the next tap falls back to the store's web
        // address.
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(browser, web);
        assertEquals("http://play.google.com/store/apps/details?id=com.calvonor.ahsanstudio.app354", tap(grid, 2).getDataString());
    }

    @Test
    public void upOnTheScreensReturnsHome() {
        for (Class<? extends AppCompatActivity> screen : new Class[]{Audioplayer_1587859691_9c722f66b3.class, Audioplayer_1587860997_94f669ddcf.class}) {
            AppCompatActivity activity = Robolectric.buildActivity(screen).setup().get();
            // Each audio screen shows home-as-up. Pressing it starts HomeActivity with CLEAR_TOP
            // and finishes the screen.
            assertNotEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
            assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
            Intent up = shadowOf(activity).getNextStartedActivity();
            assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
            assertNotEquals(0, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tabletGridFollowsTheRuleAndLeavingDropsTheAdapter() throws Exception {
        RecyclerView grid = grid();
        // On a landscape xlarge screen the grid uses 2 columns, so the first two cells share a
        // row. Destroying the screen detaches the adapter.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(1).getTop());
        controller.pause().stop().destroy();
        assertNull(grid.getAdapter());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-xlarge-port-mdpi")
    public void spanCountRule() {
        RecyclerView view = new RecyclerView(host.app);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(host.app, 2);
        view.setLayoutManager(layout);
        // Before any layout, the manager reports the suggested count of 2.
        layout.onAttachedToWindow(view);
        assertEquals(2, layout.getSpanCount());
        // Screen 800 and suggestion 2 make a 400 px target column: on a 1000 px view 3 columns (333) come nearest.
        view.layout(0, 0, 1000, 10);
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(3, layout.getSpanCount());
        // With the normal size qualifier, a new manager on the same view keeps the suggested 2.
        RuntimeEnvironment.setQualifiers("normal");
        ColumnGridLayoutManager phone = new ColumnGridLayoutManager(host.app, 2);
        view.setLayoutManager(phone);
        phone.onAttachedToWindow(view);
        assertEquals(2, phone.getSpanCount());
    }
}
