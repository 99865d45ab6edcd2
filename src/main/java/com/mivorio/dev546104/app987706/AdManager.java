/*
 * Both static hooks for the ad layout and for activity restart have empty bodies, so calling them
 * changes nothing.
 */
package com.mivorio.dev546104.app987706;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it loads nothing, and the ad
 * layout stays empty.
 */
class AdManager {
    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    static void onActivityRestart() {
    }
}
