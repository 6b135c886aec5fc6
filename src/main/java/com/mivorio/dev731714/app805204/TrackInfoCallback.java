package com.mivorio.dev731714.app805204;

/**
 * Receives the tags read by AssetInfoTask or StreamInfoTask, on the UI thread. The info is null
 * when the file could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
