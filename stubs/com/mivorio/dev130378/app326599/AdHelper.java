package com.mivorio.dev130378.app326599;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad SDK, which is not part of this build: no ad is loaded, and the ad
 * container is hidden.
 */
public class AdHelper {

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
