/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev130378.app326599;

import android.widget.Toast;

final class Radio52898$18
	implements Runnable
{

	final Radio52898 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Radio52898$18(Radio52898 radio)
	{
		this$0 = radio;
	}
}
