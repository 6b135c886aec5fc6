package com.mivorio.dev731714.app805204;

import android.text.Html;

import java.util.Locale;

/**
 * Statistics of a live stream, read from its server's /7.html page:
 * current listeners, status, peak, max, unique listeners, bitrate and the song title.
 */
final class TrackMetadata {
    /**
     * All counts are zero and the title is empty. Callers detect this instance by identity, not by
     * these values.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    private TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared instance passed when no statistics could be had; compared by identity. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses the stats page: with the tags stripped, the body is
     * "cur,status,peak,max,unique,bitrate,title" (the title may hold commas). Null when the page
     * is not in this format.
     */
    static TrackMetadata parse(String page) {
        if (page == null) {
            return null;
        }
        // Only the search for the tag uses the lower-cased copy, so the title keeps its case.
        int body = page.toLowerCase(Locale.US).indexOf("<body");
        // Starting at <body drops head text such as a <title>, which would otherwise stay in the
        // text once the tags are removed.
        String text = (body >= 0 ? page.substring(body) : page).replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas in the title inside the last field. "3,1,10,100,5,128,Song,
        // Part 2" gives the title "Song, Part 2".
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            // A non-integer in any of the first six fields rejects the whole page; no partial
            // statistics are returned.
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Tag stripping leaves entities such as &amp; in place. fromHtml decodes them, and only
        // the title gets this decoding.
        String title = Html.fromHtml(fields[6]).toString().trim();
        return new TrackMetadata(values[0], values[1], values[2], values[3], values[4], values[5], title);
    }
}
