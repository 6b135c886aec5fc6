/*
 * Gathers a file's artist, album and year tags from a MediaMetadataRetriever into an immutable
 * value, falling back to other tags when the artist or year is missing.
 */
package com.mivorio.dev731714.app805204;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file. Missing tags are empty strings, never null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    private TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Reads the tags from a retriever whose data source is set. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // An absent or empty artist tag falls back to the album artist tag, which may itself be
        // absent.
        if (artist == null || artist.length() == 0) {
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Without a year tag, the first four characters of the date tag are used; a date shorter
        // than four characters gives no year.
        if (year == null || year.length() == 0) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            year = date != null && date.length() >= 4 ? date.substring(0, 4) : null;
        }
        // Each field passes through text(), so a tag that stays null is stored as "".
        return new TrackInfo(text(artist),
                text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)),
                text(year));
    }

    private static String text(String value) {
        return value != null ? value : "";
    }
}
