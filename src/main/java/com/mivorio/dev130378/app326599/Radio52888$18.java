/*
 * Closes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev130378.app326599;

import android.widget.Toast;

final class Radio52888$18 implements Runnable {

	final Radio52888 radio;

    @Override public final void run()
    { radio.removeDialog(3);
        Toast.makeText(
                radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }

	Radio52888$18(Radio52888 radio)
	{
		this.radio = radio;
	}

}
