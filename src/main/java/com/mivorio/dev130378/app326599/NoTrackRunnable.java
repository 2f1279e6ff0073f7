/*
 * Removes dialog 3 on the Radio52885 screen, as InfoCallback does, then shows a long toast saying
 * track info could not be had.
 */
package com.mivorio.dev130378.app326599;

import android.widget.Toast;

final class NoTrackRunnable implements Runnable {
    final Radio52885 radio;

    NoTrackRunnable(Radio52885 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
