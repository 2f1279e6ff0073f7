package com.mivorio.dev130378.app326599;

import android.content.Context;

/**
 * The app's name, for the share text when there is no track to describe.
 */
public class ResourceNames {

    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int resId) {
        return context.getString(resId);
    }
}
