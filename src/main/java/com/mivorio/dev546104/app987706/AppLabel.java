/*
 * Resolves the application's label into text: the first method reads the label resource id from
 * ApplicationInfo, and the second turns an id into a string.
 */
package com.mivorio.dev546104.app987706;

import android.content.Context;

/** The app's name, as the share text's fallback. */
class AppLabel {
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
