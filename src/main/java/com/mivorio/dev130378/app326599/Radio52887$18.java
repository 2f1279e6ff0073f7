package com.mivorio.dev130378.app326599;

import android.widget.Toast;

final class Radio52887$18 implements Runnable {
    final Radio52887 radio;

    Radio52887$18(final Radio52887 radio) {

        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast instead of the info dialog.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
