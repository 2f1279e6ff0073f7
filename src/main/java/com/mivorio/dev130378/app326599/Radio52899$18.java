/*
 * Closes the track info progress dialog and shows a long toast saying that track info could not be
 * retrieved.
 */
package com.mivorio.dev130378.app326599;

import android.widget.Toast;

final class Radio52899$18 implements Runnable {
    final Radio52899 radio;
    
    Radio52899$18(Radio52899 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog (3); // Track info progress dialog
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
