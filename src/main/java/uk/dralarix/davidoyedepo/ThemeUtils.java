package uk.dralarix.davidoyedepo;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes, for the screens that colour their controls to match the
 * toolbar.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id that a theme attribute names, or 0 when the theme doesn't set it.
     */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context seen through the given theme.
     */
    public static Context wrapTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour, the colour of the controls on its toolbar.
     */
    public static int getControlColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /**
     * The theme's secondary text colour, or the fallback.
     */
    public static int getSecondaryColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
