/*
 * Sends an email with an address, subject and body read from string resources through the
 * application context, handing them to Mailer.sendMail.
 */
package com.mivorio.dev130378.app326599;

import android.content.Context;
import android.content.res.Resources;

public class Email11165 {

    public void runIntent(Context context){
        final Resources resources = context.getApplicationContext().getResources();
        Mailer.sendMail( context, resources.getString(R.string.Email11165_address), resources.getString(R.string.Email11165_subject), resources.getString(R.string.Email11165_text) );
    }
}
