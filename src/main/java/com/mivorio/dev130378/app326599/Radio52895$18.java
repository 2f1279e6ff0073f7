/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev130378.app326599;

import android.widget.Toast;

final class Radio52895$18
implements Runnable {
    final /* synthetic */ Radio52895 radio;

    Radio52895$18(Radio52895 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
