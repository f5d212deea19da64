/*
 * Drives dashboard screens under Robolectric. It covers the launcher MainActivity with its action
 * bar, ad and section grid, and the options menu with share and home. It also covers a subclass
 * that hides the bar, the adapter release on destroy, and how ColumnGridLayoutManager changes its
 * span after the first layout on a tablet-sized screen versus the default one.
 */
package com.pelridex.soundaryalahari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    /**
     * Turns off ads and hides the action bar through DashboardActivity's two hooks, so the test
     * can observe what the hidden-bar path skips.
     */
    public static class HiddenBarDashboard extends DashboardActivity {
        @Override
        protected boolean shouldShowAds() {
            return false;
        }

        @Override
        protected boolean shouldHideActionBar() {
            return true;
        }
    }

    @Test
    public void launcherShowsBarAdAndSectionTilesThatOpenTheirSection() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start, post-create, resume and visible, so the views exist and the
        // grid has laid out its tiles.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(activity.getSupportActionBar().isShowing());
        // A shown bar goes with a looked-up section index of 0; with the bar hidden the index
        // stays at -1, as a later test checks.
        assertEquals(0, activity.sectionIndex);
        LinearLayout ad = activity.findViewById(R.id.contentAdLayout);
        assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());

        RecyclerView grid = activity.findViewById(R.id.recycler);
        // The grid holds a single Dashboard tile, and clicking it starts MainActivity again.
        assertEquals(1, grid.getChildCount());
        assertEquals("Dashboard", ((TextView) grid.getChildAt(0)).getText().toString());
        grid.getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void shareItemStartsChooserAndHomeFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem share = menu.findItem(R.id.share);
        // The share item must come with an icon from the inflated menu.
        assertNotNull(share.getIcon());

        assertTrue(activity.onOptionsItemSelected(share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share wraps an ACTION_SEND text/plain intent in a chooser; home finishes the activity
        // instead of starting another.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());

        assertFalse(activity.isFinishing());
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hiddenBarDashboardSkipsSectionLookup() {
        HiddenBarDashboard activity = Robolectric.buildActivity(HiddenBarDashboard.class).setup().get();
        assertFalse(activity.getSupportActionBar().isShowing());
        // Hiding the bar skips the section lookup, leaving sectionIndex at -1.
        assertEquals(-1, activity.sectionIndex);
    }

    @Test
    public void recyclerLetsGoOfAdapterWhenScreenIsDestroyed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView grid = controller.get().findViewById(R.id.recycler);
        assertNotNull(grid.getAdapter());
        // Destroying the activity must detach the adapter, so the RecyclerView no longer holds it.
        controller.pause().stop().destroy();
        assertNull(grid.getAdapter());
    }

    /** The span before and after the first layout of a 1600px wide grid that starts with 4. */
    private static int[] spansAroundLayout() {
        // A plain Activity hosts the grid, so only ColumnGridLayoutManager decides the span.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 4);
        grid.setLayoutManager(layoutManager);
        // Layout params fix the width at 1600px whatever the screen qualifiers are.
        activity.setContentView(grid, new ViewGroup.LayoutParams(1600, 100));
        // Read before idling, because the span changes only once the posted layout has run.
        int before = layoutManager.getSpanCount();
        shadowOf(Looper.getMainLooper()).idle();
        return new int[] {before, layoutManager.getSpanCount()};
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-mdpi")
    public void tabletSpanFollowsLargestSideOnceLaidOut() {
        // At 1280x800dp and mdpi the span goes from the starting 4 to 5 after layout.
        int[] spans = spansAroundLayout();
        assertEquals(4, spans[0]);
        assertEquals(5, spans[1]);
    }

    @Test
    public void phoneSpanStays() {
        // With the default qualifiers the span stays at the starting 4 after layout.
        assertEquals(4, spansAroundLayout()[1]);
    }
}
