package com.mivorio.dev731714.app805204;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: every call does nothing and the ad layout
 * stays empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }

    /**
     * Every call leaves adLayout exactly as it was passed in, whatever the position.
     */
    public static void showAd(Activity activity, LinearLayout adLayout, AdConfig.AdPosition position) {
    }
}
