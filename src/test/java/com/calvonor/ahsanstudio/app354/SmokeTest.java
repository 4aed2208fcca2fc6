package com.calvonor.ahsanstudio.app354;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void screensOpen() {
        TestHost host = new TestHost();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(3, ((RecyclerView) home.findViewById(R.id.recycler)).getAdapter().getItemCount());
        Audioplayer_1587859691_9c722f66b3 a1 = Robolectric.buildActivity(Audioplayer_1587859691_9c722f66b3.class).setup().get();
        TestHost.idle();
        assertEquals(3, ((RecyclerView) a1.findViewById(R.id.recycler)).getAdapter().getItemCount());
        Audioplayer_1587860997_94f669ddcf a2 = Robolectric.buildActivity(Audioplayer_1587860997_94f669ddcf.class).setup().get();
        host.runStartedServices();
        System.out.println("A2 rows: " + ((RecyclerView) a2.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
