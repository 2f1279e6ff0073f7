package com.mivorio.dev130378.app326599;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours from a theme the app theme names by attribute, such as R.attr.toolbar_theme.
 */
public class ThemeUtils {

    /**
     * The resource id the attribute points to in the context's theme, or 0 if it is not set.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of the theme, white if it has none.
     */
    public static int getTextColor(Context themedContext) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * The accent colour of the theme, or the fallback if it has none.
     */
    public static int getAccentColor(Context themedContext, int fallback) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[] { android.support.v7.appcompat.R.attr.colorAccent });
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
