package com.mivorio.dev731714.app805204;

/**
 * Kind of a playlist entry, named in the *_track_types arrays by the words asset, remote, live and
 * feed (case-insensitive). A feed is an RSS 2.0 document that expands into remote tracks.
 */
public enum TrackType {
    /**
     * These words must match the entries in the *_track_types arrays; renaming one makes parse
     * throw for that entry.
     */
    ASSET("asset"), REMOTE("remote"), LIVE_STREAM("live"), FEED("feed");

    private final String word;

    TrackType(String word) {
        this.word = word;
    }

    /** A live stream is never cached or downloaded; its metadata comes from the stream. */
    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    boolean isExpandable() {
        return this == FEED;
    }

    /** The type named by a track_types word; an unknown word is an error in the arrays. */
    static TrackType parse(String word) {
        for (TrackType type : values()) {
            // The word is trimmed and compared ignoring case. A null word throws
            // NullPointerException.
            if (type.word.equalsIgnoreCase(word.trim())) {
                return type;
            }
        }
        // An unknown word throws instead of falling back to a default type.
        throw new IllegalArgumentException("Unknown track type: " + word);
    }
}
