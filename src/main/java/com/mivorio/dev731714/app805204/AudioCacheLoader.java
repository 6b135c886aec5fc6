/*
 * Runs one request at a time on the IntentService worker thread: it reads the named file through
 * readCache, hands the records to AudioCacheService.registerCache and ends with exactly one local
 * broadcast whose action tells the outcome. The receiver matches the reply by the echoed file
 * name, and the merge flag is only carried back, never acted on here. A read that fails registers
 * nothing, so the registry keeps whatever it held for that name.
 */
package com.mivorio.dev731714.app805204;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file from app-private storage, registers the records with
 * AudioCacheService under the file name and broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.mivorio.dev731714.app805204.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev731714.app805204.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.mivorio.dev731714.app805204.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads the records of an app-private cache file. */
    static AudioCacheMap readCache(Context context, String file) throws IOException {
        // Capacity is AudioCacheService's default size and read trims past it, so a file holding
        // more records loses its least recently used ones, deleting their downloaded files with no
        // DeleteListener to report it.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // openFileInput throws FileNotFoundException for an absent file, which onHandleIntent
        // turns into FILE_NOT_FOUND.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(file)));
        try {
            cache.read(in);
        } finally {
            // Closing in finally releases the file even when read throws on an unknown format
            // version or an unknown state name.
            in.close();
        }
        return cache;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        // A null or empty name gives ERROR without touching storage; the broadcast still carries
        // that name.
        if (file == null || file.length() == 0) {
            action = BROADCAST_ERROR;
        } else {
            try {
                AudioCacheService.registerCache(file, readCache(this, file));
                action = BROADCAST_LOADED;
            } catch (FileNotFoundException e) {
                action = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException e) {
                action = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, file);
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
