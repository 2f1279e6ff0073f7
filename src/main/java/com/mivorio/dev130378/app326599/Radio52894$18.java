package com.mivorio.dev130378.app326599;

import android.widget.Toast;

final class Radio52894$18 implements Runnable {
	final Radio52894 radio;
	Radio52894$18(Radio52894 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		// removeDialog also drops the saved instance, so the next showDialog(3) builds the dialog
		// again.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
