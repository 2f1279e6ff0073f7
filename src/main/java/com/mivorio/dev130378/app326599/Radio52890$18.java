/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev130378.app326599;

import android.widget.Toast;

final class Radio52890$18 implements Runnable {
    final Radio52890 outer;

    Radio52890$18(Radio52890 radio52890) {
        outer = radio52890;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
