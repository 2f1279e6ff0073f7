package com.mivorio.dev130378.app326599;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    /** The smallest screen: the hooks as the station screens have them. */
    public static class Screen extends MivorioActivity {
        private static final MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
        int adLoads;

        @Override public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Radio52880_activity_title);
        }
        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
        @Override protected void onToolbarSwatchReady(int swatchColor, int textColor) {}
        @Override public void onDelayedAdLoad() { super.onDelayedAdLoad(); adLoads++; }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean isParentReachable() { return themeHelper.isReachable(this, "material"); }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected String getActivityTypeForAnalytics() { return "Radio"; }
        @Override protected String getActivityTitleForAnalytics() { return ""; }
        @Override public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }
    }

    @Test
    public void showsTitleAndUpLoadsTheAdLaterAndGoesUpToTheHomeScreen() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        ActionBar actionBar = screen.getSupportActionBar();
        assertEquals(screen.getString(R.string.Radio52880_activity_title), actionBar.getTitle());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(0, screen.adLoads);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, screen.adLoads);

        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
