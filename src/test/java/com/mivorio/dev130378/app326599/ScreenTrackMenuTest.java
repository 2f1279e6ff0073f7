/*
 * Checks both share paths: each must start an ACTION_SEND whose text is the listening_to string.
 * From a row's menu the text holds the title and URL; from the options menu, with the asset tone
 * playing, it holds the title alone.
 */
package com.mivorio.dev130378.app326599;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/** Sharing a track from its menu, and the playing track from the options menu. */
public class ScreenTrackMenuTest extends Screens.FullFeatured {

    private String shared() {
        // Takes the next started activity, which must be the share intent, and returns its text.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void aTrackIsSharedFromItsMenu() throws Exception {
        start();
        trackMenu(1, R.string.audio_context_menu_share);
        assertEquals(activity.getString(R.string.listening_to, title("live") + " " + url("/live")), shared());
    }

    @Test
    public void thePlayingTrackIsSharedFromTheOptionsMenu() throws Exception {
        start();
        row(2).performClick();
        host.drain();
        menu(R.id.share);
        // The playing track is the asset tone, and its text has no URL.
        assertEquals(activity.getString(R.string.listening_to, title("tone")), shared());
    }
}
