package com.mivorio.dev731714.app805204;

/**
 * A snapshot of one record of the audio cache (see AudioCacheMap). The screens read the stored
 * file under several field names and the "file is cached" flag under several others; every name
 * is filled with the same value. {@code status} mirrors {@code state} as a {@link Status}.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** The same states as CacheState (used by Audio621943). */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public final CacheState state;
    public final Status status;

    /** Full path of the cached file, "" if none. */
    public final String fileName;
    public final String filePath;
    public final String path;
    public final String fileUri;
    public final String url;
    public final String localFile;
    public final String file;
    public final String key;

    /** The file is cached (downloaded). */
    public final boolean cached;
    public final boolean pinned;
    public final boolean flagged;
    public final boolean downloaded;
    public final boolean keep;
    public final boolean available;
    public final boolean persistent;

    private static final CacheItem EMPTY = new CacheItem(CacheState.NONE, "", false);

    public CacheItem(CacheState state, String fileName, boolean cached) {
        this.state = state != null ? state : CacheState.NONE;
        this.status = Status.valueOf(this.state.name());
        String name = fileName != null ? fileName : "";
        this.fileName = name;
        this.filePath = name;
        this.path = name;
        this.fileUri = name;
        this.url = name;
        this.localFile = name;
        this.file = name;
        this.key = name;
        this.cached = cached;
        this.pinned = cached;
        this.flagged = cached;
        this.downloaded = cached;
        this.keep = cached;
        this.available = cached;
        this.persistent = cached;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
