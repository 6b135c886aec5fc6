package com.mivorio.dev731714.app805204;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour an attribute of the context's theme holds, or -1 when it holds none. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // An inline theme colour holds its ARGB value directly in data.
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return value.data;
            }
            // Otherwise the attribute points to a colour resource, which is resolved against the
            // same theme.
            if (value.resourceId != 0) {
                return context.getResources().getColor(value.resourceId, context.getTheme());
            }
        }
        // -1 is also opaque white (0xFFFFFFFF), so a theme colour of pure white looks the same as
        // no colour.
        return -1;
    }

    /** The resource an attribute of the context's theme refers to, or 0 when unset. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so the reference itself is kept instead of being followed to its
        // value.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The active control colour of a themed context: its colorPrimary. */
    public static int getPrimaryColor(Context themedContext) {
        return resolveColor(themedContext, R.attr.colorPrimary);
    }

    /** The inactive colour: the primary colour at half its alpha. */
    public static int getSecondaryColor(Context themedContext, int primaryColor) {
        // The alpha is halved by integer division, so 0xFF3366CC becomes 0x7F3366CC.
        return Color.argb(Color.alpha(primaryColor) / 2, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));
    }
}
