/*
 * Handles only SET_DOWNLOADED requests, one at a time on the IntentService worker thread, running
 * in the foreground meanwhile. It picks the file's map in three steps: the one registered with
 * AudioCacheService, else one read from the file, else a new empty one, and registers it when it
 * was not. It then stores the path, the downloaded flag and the DOWNLOADED state, writes the whole
 * map back through AudioCacheSaver.writeCache and answers with one local broadcast.
 */
package com.mivorio.dev731714.app805204;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file that is not AudioCacheService's current one: marks
 * KEY downloaded at PATH in that file's records (registered, or read from the file) and saves
 * them. Broadcasts SAVED or ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev731714.app805204.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.mivorio.dev731714.app805204.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev731714.app805204.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_KEY = "com.mivorio.dev731714.app805204.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev731714.app805204.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * The id is AudioCacheSaver.NOTIFICATION_ID + 1, so 2 + 1 = 3, apart from the saver's own
     * foreground notification while both share workNotification's content.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each foreground-service start must be answered with startForeground.
        startForeground(AudioCacheSaver.NOTIFICATION_ID + 1, AudioCacheSaver.workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Runs once the queue is drained, taking the work notification away with the foreground
        // status.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action ends here with no broadcast at all.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        // The file name comes from EXTRA_AUDIO_CACHE_FILENAME, unlike the loader and saver, which
        // read EXTRA_FILENAME.
        String file = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action = BROADCAST_ERROR;
        // File and key must be non-empty, while an empty path passes; any failed check gives
        // ERROR.
        if (file != null && file.length() > 0 && key != null && key.length() > 0 && path != null) {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(file);
                if (cache == null) {
                    try {
                        // Only a missing file becomes a fresh empty map; a wrong format or another
                        // IOException goes to the outer catch and gives ERROR.
                        cache = AudioCacheLoader.readCache(this, file);
                    } catch (FileNotFoundException e) {
                        cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                    // Registered so later requests for this file, such as a save, find the same
                    // map.
                    AudioCacheService.registerCache(file, cache);
                }
                // Each setter creates the record when absent; the path goes first, so a
                // statusListener told of the flag or the DOWNLOADED state already finds the file
                // stored.
                cache.setPath(key, path);
                cache.setDownloaded(key, true);
                cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                // A failed write leaves the registered map changed while the file on disk keeps
                // its old records.
                AudioCacheSaver.writeCache(this, file, cache);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras, key and path included, are copied so receivers can tell which
        // request this answers.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
