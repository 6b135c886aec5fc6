package com.mivorio.dev731714.app805204;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset, given as the AssetFileDescriptor the screen opened. The
 * descriptor is closed when done; an unreadable file gives the callback null.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any failure, runtime errors included, becomes a null result rather than an exception
            // on the worker thread.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            // Release and close are guarded separately, so a failure in one still lets the other
            // run.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            try {
                afd.close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // A cancelled task drops its result, so the callback is not invoked after the screen has
        // moved on.
        if (!isCancelled()) {
            callback.onTrackInfo(info);
        }
    }
}
