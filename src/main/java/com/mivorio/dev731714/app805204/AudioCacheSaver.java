package com.mivorio.dev731714.app805204;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the cache registered with AudioCacheService under FILENAME to that app-private file and
 * broadcasts SAVED or ERROR (FILENAME). Started as a foreground service, so it enters the
 * foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.mivorio.dev731714.app805204.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev731714.app805204.AudioCacheSaver.broadcast.ERROR";

    /** Apart from the download notification, so stopping this one leaves that one shown. */
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the cache workers show while in the foreground (channel of AudioCacheService). */
    static Notification workNotification(Context context) {
        // The channel is not created here.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    /** Writes the records to the app-private file, through a temporary file. */
    static void writeCache(Context context, String file, AudioCacheMap cache) throws IOException {
        String temp = file + ".tmp";
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(temp, Context.MODE_PRIVATE)));
        try {
            cache.write(out);
        } finally {
            out.close();
        }
        File target = context.getFileStreamPath(file);
        // renameTo reports failure by returning false; that becomes an IOException, and the .tmp
        // file stays behind.
        if (!context.getFileStreamPath(temp).renameTo(target)) {
            throw new IOException("Unable to write " + target);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each foreground-service start must be answered with startForeground.
        startForeground(NOTIFICATION_ID, workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Removes the work notification once the queue has run empty and the service stops.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Only a cache registered with AudioCacheService can be saved; an unregistered name gives
        // ERROR.
        AudioCacheMap cache = AudioCacheService.getCache(file);
        String action = BROADCAST_ERROR;
        if (cache != null) {
            try {
                writeCache(this, file, cache);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                // The failure reaches receivers only as the ERROR broadcast.
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
