/*
 * Reads single theme attributes through a one-entry TypedArray and recycles it in finally, so the
 * array is released even when a getter throws. createThemedContext wraps a context with a theme,
 * and the text-colour helpers are meant to read attributes from such a wrapped context.
 */
package com.mivorio.dev546104.app987706;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Colours and themes read from the current theme's attributes. */
class ThemeUtils {
    /**
     * Returns 0, a fully transparent colour, when the theme lacks the attribute.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // Index 0 because the requested array holds only attr.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The resource a reference attribute points to, 0 if none. */
    static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's textColorPrimary. */
    static int getPrimaryTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's textColorSecondary, or baseColor when the theme has none. */
    static int getSecondaryTextColor(Context themed, int baseColor) {
        // Has its own lookup rather than calling resolveColor so the caller's baseColor, not 0, is
        // the default.
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        try {
            return a.getColor(0, baseColor);
        } finally {
            a.recycle();
        }
    }
}
