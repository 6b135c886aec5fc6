/*
 * Fetches a small HTML stats page from the same host and port as a live stream URL on a background
 * thread and hands its text to TrackMetadata.parse. doInBackground records streamUrl and code in
 * fields, and onPostExecute reads them later on the main thread to report a failure. A null result
 * means failure; code stays -1 unless a timeout or an unparseable page changes it.
 */
package com.mivorio.dev731714.app805204;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the statistics of a live stream from its server's /7.html page. On success the listener
 * gets onMetadata(md). On failure it gets onError(streamUrl, code) and then
 * onMetadata(TrackMetadata.empty()), so the screen's progress dialog still closes.
 * Codes: -1 no usable page, -3 a page not in the stats format (both: the stream has no stats page),
 * -2 a passing failure (timeout, interruption).
 */
final class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {
    interface DownloadListener2 {
        void onMetadata(TrackMetadata md);

        void onError(String url, int code);
    }

    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_BYTES = 16 * 1024;
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 11) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0 Mobile Safari/537.36";

    private final DownloadListener2 listener;
    /**
     * Set by doInBackground and read only in onPostExecute, so the value belongs to the single run
     * of this task.
     */
    private String streamUrl;
    private int code;

    MetadataFetchTask(DownloadListener2 listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        streamUrl = params[0];
        // Reset at the start so every failure path not listed below reports -1.
        code = -1;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(streamUrl);
            String protocol = url.getProtocol();
            // Only http and https URLs with a non-empty host are queried. Anything else returns
            // -1, as does a malformed URL through the generic catch below.
            if (!"http".equals(protocol) && !"https".equals(protocol) || url.getHost().length() == 0) {
                return null;
            }
            URL stats = new URL(protocol, url.getHost(), url.getPort(), "/7.html");
            connection = (HttpURLConnection) stats.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            String type = connection.getContentType();
            // A missing Content-Type is accepted; a type without "html" in it counts as having no
            // stats page.
            if (type != null && !type.toLowerCase(Locale.US).contains("html")) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                // Each read asks only for the bytes still below MAX_BYTES, so the buffer never
                // exceeds 16384 bytes. For example, after 14000 bytes the next read asks for at
                // most 2384.
                while (out.size() < MAX_BYTES && !isCancelled()
                        && (n = in.read(buffer, 0, Math.min(buffer.length, MAX_BYTES - out.size()))) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            TrackMetadata md = TrackMetadata.parse(out.toString("UTF-8"));
            if (md == null) {
                code = -3;
            }
            return md;
        } catch (InterruptedIOException e) {
            code = -2;
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata md) {
        // A cancelled task calls neither listener method, so the screen gets no report.
        if (isCancelled()) {
            return;
        }
        if (md == null) {
            listener.onError(streamUrl, code);
            md = TrackMetadata.empty();
        }
        listener.onMetadata(md);
    }
}
