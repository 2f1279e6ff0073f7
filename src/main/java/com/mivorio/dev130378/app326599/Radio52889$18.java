package com.mivorio.dev130378.app326599;

import android.widget.Toast;

final class Radio52889$18 implements Runnable {
    final Radio52889 this$0;

    Radio52889$18(Radio52889 radio)
    {
        this$0 = radio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is dismissed before the message is shown. A duration of 1 equals
        // Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
