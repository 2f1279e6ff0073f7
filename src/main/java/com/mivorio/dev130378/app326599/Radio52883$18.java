package com.mivorio.dev130378.app326599;

import android.widget.Toast;

final class Radio52883$18 implements Runnable {
	final Radio52883 radio;

	Radio52883$18(Radio52883 radio52883) {
		this.radio = radio52883;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
