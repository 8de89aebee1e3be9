/*
 * Small theme and resource lookups for screens.
 */
package com.mivorio.dev331365.app807481;

import android.content.Context;
import android.content.res.TypedArray;

public class NavigationHelper {
    /** The theme's accent colour. */
    public static int getAccentColor(Context context) {
        // The TypedArray must be recycled after use, which the finally does even if getColor
        // throws; 0xff000000 is returned when the theme leaves the attribute unset.
        TypedArray a = context.obtainStyledAttributes(new int[] {R.attr.colorAccent});
        try {
            return a.getColor(0, 0xff000000);
        } finally {
            a.recycle();
        }
    }

    /** The app's name, as a screen shows it in a colour. */
    public static String getAppName(Context context, int color) {
        return context.getString(R.string.app_name);
    }
}
