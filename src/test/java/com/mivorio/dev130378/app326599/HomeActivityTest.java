/*
 * Builds HomeActivity and checks its list: one row for each station in STATIONS order, followed by
 * one email row. Tapping a station row starts that station's activity. Tapping the email row
 * starts an ACTION_SENDTO intent built from the Email11165 strings.
 */
package com.mivorio.dev130378.app326599;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * The order of these ids must match the list's row order, because row i is checked against
     * STATIONS[i].
     */
    private static final String[] STATIONS = { "52880", "52882", "52883", "52884", "52885", "52886", "52887",
            "52888", "52889", "52890", "52891", "52893", "52894", "52895", "52896", "52897", "52898", "52899" };

    private static ListView list(HomeActivity home) {
        // The list is taken as the first child of the content view, so the activity must set it as
        // its whole layout.
        return (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void listsEveryStationAndTheEmailItemAndOpensTheOneTapped() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = list(home);
        // The extra row is the email item, and it sits after the last station.
        assertEquals(STATIONS.length + 1, list.getAdapter().getCount());
        for (int i = 0; i < STATIONS.length; i++) {
            // Each station's title is found by building its resource name, such as
            // "Radio52880_activity_title".
            int title = home.getResources().getIdentifier("Radio" + STATIONS[i] + "_activity_title", "string",
                    home.getPackageName());
            assertEquals(home.getString(title), list.getAdapter().getItem(i));
            // The click is made with no view, position i and id i, and the activity is expected to
            // use only the position.
            list.performItemClick(null, i, i);
            Intent started = shadowOf(home).getNextStartedActivity();
            // The started activity's class name is the package name followed by ".Radio" and the
            // station id.
            assertEquals(home.getPackageName() + ".Radio" + STATIONS[i], started.getComponent().getClassName());
        }
        assertEquals(home.getString(R.string.Email11165_title), list.getAdapter().getItem(STATIONS.length));
    }

    @Test
    public void theEmailItemComposesTheMail() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = list(home);
        list.performItemClick(null, STATIONS.length, STATIONS.length);
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The address goes both into the mailto: data and into EXTRA_EMAIL as a one-element array.
        assertEquals("mailto:" + home.getString(R.string.Email11165_address), mail.getDataString());
        assertArrayEquals(new String[] { home.getString(R.string.Email11165_address) },
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(home.getString(R.string.Email11165_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(home.getString(R.string.Email11165_text), mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
