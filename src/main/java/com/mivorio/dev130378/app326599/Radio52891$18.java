/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev130378.app326599;

import android.widget.Toast;

//show error message
final class Radio52891$18 implements Runnable
{

    Radio52891$18(Radio52891 parent)
    {
        this.outer = parent;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
    
	final Radio52891 outer;
}
