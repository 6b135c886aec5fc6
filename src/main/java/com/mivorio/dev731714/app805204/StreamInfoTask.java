package com.mivorio.dev731714.app805204;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the tags of a file that is neither a live stream nor an asset: an http(s) URL, a file://
 * URL or an absolute path. Anything else, or a file that can't be read, gives the callback null.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String url = params[0];
        if (url == null) {
            return null;
        }
        // Locale.US keeps the scheme test independent of the device locale. Only the tests use the
        // lower-cased copy; the retriever gets the URL as given.
        String lower = url.toLowerCase(Locale.US);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                // http(s) URLs use the overload that takes request headers; the map is empty, so
                // no extra headers are sent.
                retriever.setDataSource(url, new HashMap<String, String>());
            } else if (lower.startsWith("file://")) {
                retriever.setDataSource(Uri.parse(url).getPath());
            } else if (url.startsWith("/")) {
                retriever.setDataSource(url);
            } else {
                return null;
            }
            return TrackInfo.read(retriever);
        } catch (Exception e) {
            // Any failure while setting the source or reading tags gives the callback null, never
            // an exception.
            return null;
        } finally {
            // This runs on every path, including the early null return. A failure in release is
            // swallowed so it cannot replace the result.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // A cancelled task delivers nothing, not even null.
        if (!isCancelled()) {
            callback.onTrackInfo(info);
        }
    }
}
