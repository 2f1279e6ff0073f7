/*
 * Removes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG, saying track info could
 * not be fetched.
 */
package com.mivorio.dev130378.app326599;

import android.widget.Toast;

    final class Radio52884$18
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio52884$18(Radio52884 radio1)
    {
        radio = radio1;
    }

    final Radio52884 radio;
}
