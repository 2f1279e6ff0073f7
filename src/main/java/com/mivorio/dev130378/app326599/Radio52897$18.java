/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using radio as
 * the Context.
 */
package com.mivorio.dev130378.app326599;

import android.widget.Toast;

final class Radio52897$18 implements Runnable {
      final Radio52897 radio;

      Radio52897$18(Radio52897 radio) {
         this.radio = radio;
      }

      @Override
      public final void run() {
         radio.removeDialog(3);
         Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
 }
