/*
 * Checks a screen started by the inherited start(). Its support action bar must show the string
 * named after the screen plus "_activity_title", with the Up arrow on. Choosing Home must start
 * HomeActivity with CLEAR_TOP and finish the screen.
 */
package com.mivorio.dev130378.app326599;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;

/** The screens' base: the station's title with the Up arrow in the action bar, and Up to the home screen. */
public class MivorioActivityTest extends Screens {

    @Test
    public void showsTitleAndUpAndGoesUpToTheHomeScreen() throws Exception {
        start();
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        // The title's resource id is looked up by name at runtime, so a screen without a matching
        // "<screen>_activity_title" string gets id 0 and getString throws.
        assertEquals(activity.getString(activity.getResources().getIdentifier(screen + "_activity_title", "string",
                activity.getPackageName())), actionBar.getTitle());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // The assertion needs the activity to report the Home item as handled.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }
}
