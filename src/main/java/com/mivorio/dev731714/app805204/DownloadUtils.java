package com.mivorio.dev731714.app805204;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Blocking HTTP download of one URL into a file, with progress reports to a listener.
 */
public final class DownloadUtils {
    public interface DownloadListener {
        /** Bytes between two progress reports. */
        int getChunkSize();

        /** Called with the bytes written so far; returning true stops the download. */
        boolean onProgress(long progressBytes);

        /** Called once with the announced length (-1 if unknown) before data is read. */
        void setTotalBytes(long totalBytes);
    }

    private DownloadUtils() {
    }

    /**
     * GETs the URL with the given Accept header (if any) into {@code to}. Fails with an
     * IOException on an HTTP error status, on a Content-Type listed in rejectMime, or on an I/O
     * error; the partly written file is then removed, as it is when the listener stops the
     * download.
     */
    public static void download(String url, File to, String accept, Collection<String> rejectMime, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            // This call sends the request; only 2xx statuses go on, and a redirect that is not
            // followed fails here.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && rejectMime != null) {
                // Parameters after ';' are dropped before comparing, e.g. "text/html;
                // charset=utf-8" becomes "text/html"; the match ignores case.
                String mime = contentType.split(";")[0].trim();
                for (String rejected : rejectMime) {
                    if (mime.equalsIgnoreCase(rejected)) {
                        throw new IOException("Unacceptable content type " + mime + ": " + url);
                    }
                }
            }
            // -1 when the server gives no length.
            long total = connection.getContentLengthLong();
            if (listener != null) {
                listener.setTotalBytes(total);
            }
            File dir = to.getParentFile();
            if (dir != null) {
                // The mkdirs result is ignored; a directory that cannot be made fails when the
                // stream opens.
                dir.mkdirs();
            }
            boolean stopped = false;
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                long written = 0;
                // With no listener the threshold is never reached, so onProgress is never called.
                // A chunk size below 1 counts as 1, a report after every read.
                long nextReport = listener != null ? Math.max(1, listener.getChunkSize()) : Long.MAX_VALUE;
                int n;
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    written += n;
                    if (written >= nextReport) {
                        stopped = listener.onProgress(written);
                        // The next threshold counts from the bytes actually written, e.g. chunk
                        // 65536 and a read ending at 70000 gives the next report at 135536.
                        nextReport = written + Math.max(1, listener.getChunkSize());
                    }
                }
                // Final report with the full count, so the listener sees the end even when the
                // last part stayed below a threshold; the same count may be reported twice.
                if (!stopped && listener != null) {
                    listener.onProgress(written);
                }
                // Set only when the loop ends normally; an exception leaves it false.
                complete = !stopped;
            } finally {
                out.close();
                in.close();
                // The file is removed after a stop or an exception, so no partial file stays
                // behind.
                if (!complete) {
                    to.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
