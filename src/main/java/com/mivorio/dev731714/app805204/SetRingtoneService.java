/*
 * Runs on IntentService's worker thread, one intent at a time. It reads the track, asset folder
 * and sound type from the extras, then picks the matching folder, media-store flag and label. Next
 * it copies the bytes into a new media-store entry and sets that entry as the default for the
 * type. Any IOException or runtime exception becomes failure, and either way a local broadcast and
 * a toast report the outcome.
 */
package com.mivorio.dev731714.app805204;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (a bundled asset or a remote file) to the public Ringtones, Notifications or
 * Alarms folder, enters it in the media store and makes it the default sound of that type. The
 * result is broadcast locally and told to the user.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev731714.app805204.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means ringtone; any value other than notification or alarm also
        // takes the ringtone branch below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directory;
        String typeColumn;
        int typeName;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            typeColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
            typeName = R.string.notification_sound;
        }
        else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            typeColumn = MediaStore.Audio.Media.IS_ALARM;
            typeName = R.string.alarm_sound;
        }
        else {
            directory = Environment.DIRECTORY_RINGTONES;
            typeColumn = MediaStore.Audio.Media.IS_RINGTONE;
            typeName = R.string.ringtone;
        }
        // Name shown to the user: empty without an item, otherwise the title, or the URL when the
        // title is null or empty.
        String title = item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.url;

        boolean done;
        HttpURLConnection connection = null;
        try {
            // An item that is null, has no URL or is a live stream is rejected before any stream
            // is opened; the throw reaches the catch below and reports failure.
            if (item == null || item.url == null || item.type.isLiveStream()) {
                throw new IOException("Not a track that can be copied");
            }
            InputStream in;
            // Assets are read under the folder extra when it is set, e.g. folder "music" and url
            // "a.mp3" open "music/a.mp3"; a null or empty folder opens the url as is.
            if (item.isAsset()) {
                in = getAssets().open(folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url);
            }
            else {
                connection = (HttpURLConnection) new URL(item.url).openConnection();
                // Connecting and reading each wait at most 30000 ms, i.e. 30 seconds, before a
                // SocketTimeoutException, which is an IOException.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                in = connection.getInputStream();
            }
            try {
                // The file name is the URL's last path segment, e.g. /tracks/song.mp3 gives
                // song.mp3, and the MIME type is guessed from its extension.
                String fileName = Uri.parse(item.url).getLastPathSegment();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
                values.put(typeColumn, true);
                File file = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: the media store places the file and hands out its stream.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                }
                else {
                    // Before Q the file goes straight into the public folder, created if needed,
                    // and its path is recorded in the DATA column.
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    file = new File(dir, fileName);
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                }
                ContentResolver resolver = getContentResolver();
                // The entry is inserted before any bytes are copied because, from Q on, its URI is
                // what supplies the output stream.
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("No media store entry for " + fileName);
                }
                OutputStream out = file != null ? new FileOutputStream(file) : resolver.openOutputStream(uri);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
                finally {
                    out.close();
                }
                // Reached only after the copy finished and out was closed, so the default never
                // points at a partly written file.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            }
            finally {
                in.close();
            }
            done = true;
        }
        catch (IOException | RuntimeException e) {
            done = false;
        }
        finally {
            // Disconnects on every path out of the try, including after an exception.
            if (connection != null) {
                connection.disconnect();
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR));
        // Formats the type's label and the title into the done or failed string.
        final String message = getString(done ? R.string.set_ringtone_done : R.string.set_ringtone_failed, getString(typeName), title);
        // onHandleIntent runs off the main thread, so the toast is posted to the main looper to be
        // shown.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
