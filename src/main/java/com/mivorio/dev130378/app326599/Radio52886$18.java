/*
 * Removes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) saying track info could not be
 * retrieved.
 */
package com.mivorio.dev130378.app326599;

import android.widget.Toast;

final class Radio52886$18 implements Runnable {
	final Radio52886 activity;

	Radio52886$18(Radio52886 paramAndroidRadioActivity) {
		this.activity = paramAndroidRadioActivity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
