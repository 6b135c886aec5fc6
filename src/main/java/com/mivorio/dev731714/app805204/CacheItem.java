package com.mivorio.dev731714.app805204;

/**
 * A snapshot of one record of the audio cache (see AudioCacheMap).
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public final CacheState state;

    /** Full path of the cached file, "" if none. */
    public final String fileName;

    /** The file is cached (downloaded). */
    public final boolean cached;

    /**
     * The one shared instance returned by empty(); its fields are final.
     */
    private static final CacheItem EMPTY = new CacheItem(CacheState.NONE, "", false);

    public CacheItem(CacheState state, String fileName, boolean cached) {
        // A null state becomes NONE and a null file name becomes "", so readers never get null.
        this.state = state != null ? state : CacheState.NONE;
        this.fileName = fileName != null ? fileName : "";
        this.cached = cached;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
