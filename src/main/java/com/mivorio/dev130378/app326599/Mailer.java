/*
 * Fills a mailto SENDTO intent with the address, subject and text as extras and starts it. The
 * new-task flag is added only when the context is not an Activity, which starting from such a
 * context requires.
 */
package com.mivorio.dev130378.app326599;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Mailer {

    /** Starts the e-mail composer for the given address, subject and text. */
    public static void sendMail(Context context, String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
