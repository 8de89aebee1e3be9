/*
 * Reads values from a context's theme: the resource ids of theme attributes, colour attributes
 * with a fallback, and a context wrapped in another theme.
 */
package com.mivorio.dev331365.app807481;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

public class ThemeUtils {
    /** The resource id that a theme attribute names, or 0. */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final resource; an attribute that
        // is missing, or that resolves to a literal value rather than a resource, gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** A colour attribute of the context's theme. */
    public static int getAttributeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // Opaque black is returned when the theme does not define the attribute, and the array
            // is recycled on every path, as TypedArray requires.
            return a.getColor(0, 0xff000000);
        } finally {
            a.recycle();
        }
    }

    public static int getTextColor(Context context) {
        return getAttributeColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * Unlike getTextColor, the caller chooses the colour to use when the theme has no secondary
     * text colour.
     */
    public static int getSecondaryTextColor(Context context, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
