/*
 * Runnable that removes dialog 3 and shows a long toast from the unable_to_get_track_info string.
 */
package com.mivorio.dev130378.app326599;

import android.widget.Toast;

final class Radio52882$18 implements Runnable {
	final Radio52882 owner;

	Radio52882$18(Radio52882 radio) {
		owner = radio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
