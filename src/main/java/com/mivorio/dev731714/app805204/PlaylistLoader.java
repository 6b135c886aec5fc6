package com.mivorio.dev731714.app805204;

/**
 * The cache side's listener contract: AudioCacheService implements it, and its cache maps report
 * each record's state change to a {@link Listener}.
 */
public interface PlaylistLoader {
    interface Listener {
        /**
         * Called with the record's file name and its new cache state.
         */
        void onStatusChanged(String file, CacheItem.CacheState s);
    }
}
