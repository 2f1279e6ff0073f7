/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev130378.app326599;

import android.widget.Toast;

final class Radio52893$18 implements Runnable {
    final Radio52893 outer;

    Radio52893$18(Radio52893 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
