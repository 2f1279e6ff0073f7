package com.mivorio.dev130378.app326599;

import android.widget.Toast;

final class Radio52885$18 implements Runnable {
    final Radio52885 radio;

    Radio52885$18(Radio52885 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
