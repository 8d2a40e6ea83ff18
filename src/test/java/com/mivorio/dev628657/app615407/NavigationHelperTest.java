/*
 * Checks how NavigationHelper picks a parent screen. Screen is a minimal MivorioActivity whose
 * isParentReachable delegates to NavigationHelper, and whose parent list comes from the static
 * parents field. Each test sets parents before building the activity. The tests then check that
 * the choice shows up in the action bar's up arrow and in what a home press does.
 */
package com.mivorio.dev628657.app615407;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class NavigationHelperTest {

    /** A screen whose parent list the test sets. */
    public static class Screen extends MivorioActivity {
        /**
         * Static because Robolectric constructs the activity itself. It must be assigned before
         * buildActivity, because the setup steps that configure the toolbar read it.
         */
        static String[] parents;

        @Override
        protected void setContentView() {
            setContentView(R.layout.toolbar);
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean isParentReachable() {
            // Hands "material" to the helper unchanged.
            return new NavigationHelper().isParentReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Test";
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "Test";
        }
    }

    @Test
    public void findsTheFirstListedParentOtherThanItselfAndGoesUpToIt() {
        // The screen's own class and a class that does not exist are both skipped, leaving
        // Activity as the parent.
        Screen.parents = new String[] {Screen.class.getName(), "com.mivorio.dev628657.app615407.Missing",
                Activity.class.getName()};
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        assertTrue(screen.isParentReachable());
        // A reachable parent turns on the up arrow.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // A home press is consumed, starts the parent and finishes this screen.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void ignoresItsOwnClassAndMissingOnes() {
        // No usable entry is left, so there is no up arrow and a home press is not consumed.
        Screen.parents = new String[] {Screen.class.getName(), "com.mivorio.dev628657.app615407.Missing"};
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        assertFalse(screen.isParentReachable());
        assertFalse((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    }
}
