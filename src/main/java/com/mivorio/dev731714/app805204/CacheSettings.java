package com.mivorio.dev731714.app805204;

import android.os.Environment;

/** Whether the audio cache can be used. */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** Storage for cached files is mounted. */
    public static boolean isCacheAvailable() {
        // Only MEDIA_MOUNTED counts; a read-only mount (MEDIA_MOUNTED_READ_ONLY) counts as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Cached entries are kept while their storage is available. */
    public static boolean isCacheEnabled() {
        // Follows the storage state on every call and is never cached.
        return isCacheAvailable();
    }

    /** Queued downloads are resumed; a download that finds no network fails in the downloader. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
