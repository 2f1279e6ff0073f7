/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev130378.app326599;

import android.widget.Toast;

final class Radio52896$18 implements Runnable
{
	Radio52896$18(Radio52896 radio_)
	{
		this.radio = radio_;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio52896 radio;
}
