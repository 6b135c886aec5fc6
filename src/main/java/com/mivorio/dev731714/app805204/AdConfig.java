package com.mivorio.dev731714.app805204;

/** Ad placement for the AdManager stand-in. */
public final class AdConfig {
    private AdConfig() {
    }

    /**
     * This is the only placement, and showAd does not read its position argument.
     */
    public enum AdPosition {
        CONTENT
    }
}
