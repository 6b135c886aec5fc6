/*
 * Keeps the audio cache map for the current playlist file. It hands downloading, saving, loading
 * and per-file updating to other services through explicit intents, and reacts to their local
 * broadcasts through four inner receivers. Callers either bind, getting a ServiceBinder, and call
 * the public methods, or send one of the ACTION_ intents handled in onStartCommand. currentCache
 * and currentFile are the shared state that every public method and receiver works on, and a
 * static registry maps file names to cache maps so a map stays reachable after the service moves
 * to another file. Downloads are counted against a foreground notification, and once the count
 * reaches zero any unsaved changes are saved. onCreate must run before anything else, since it
 * creates the broadcast manager and registers the receivers.
 */
package com.mivorio.dev731714.app805204;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev731714.app805204.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistLoader {
    /**
     * When set, it receives every status change after the STATUS_CHANGE broadcast has been sent.
     */
    private Listener externalListener;

    /**
     * The four receivers are registered once in onCreate and unregistered and nulled in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Names the file whose cache is currentCache, and is empty until a file is selected. It is
     * stamped on download and cancel intents so FileDownloaderReceiver can tell whether a
     * broadcast belongs to the current file.
     */
    private String currentFile = "";
    /**
     * Holds the file whose load is in flight, so startLoader ignores a repeat request for the same
     * name. Loader broadcasts for other names are ignored, and the field is cleared when the load
     * completes, is cancelled or fails.
     */
    private String loadingFile;
    /**
     * Holds the file whose save is in flight. startSaver drops a repeat request for it, and saver
     * broadcasts for any other name are ignored.
     */
    private String savingFile;
    /**
     * A file whose load waits for the running save to end. Each saver outcome starts its loader
     * and clears it, and startLoader or the LOADED handler clear it when that file gets loaded
     * another way.
     */
    private String pendingFile = "";

    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through this in-process
     * manager.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Shared by all instances because it is static, and created on the first registerCache.
     * Because it is a ConcurrentHashMap, null keys and values are not allowed, which is why
     * registerCache checks the name and turns a null cache into a removal.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * isChangedSinceSave compares these two stamps. For example, a change at 1000 followed by a
     * save at 1500 reads as saved, and a later change at 1600 reads as changed again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Built once and reused, so each build keeps whatever text and progress were last set on it.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Holds the URLs with a queued or running download that still count against activeDownloads.
     * It is null whenever empty.
     */
    private Set<String> pendingUrls;
    /**
     * The number of foreground-notification requests not yet matched by onDownloadFinished.
     * Foreground state ends when it drops to zero.
     */
    private int activeDownloads;

    /**
     * The size passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * The count is raised here so each call pairs with exactly one onDownloadFinished. Every call
     * uses the same notification id, so repeated calls update one notification instead of stacking
     * new ones.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Used for downloads that finished for a file other than the current one, so the result
     * reaches that file through AudioCacheUpdater instead of currentCache. Nothing is sent if any
     * of the three strings is null or empty.
     */
    private void startCacheUpdate(String audioCacheFileName, String url, String path, Intent downloadIntent) {
        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
            Intent updateIntent = new Intent("com.mivorio.dev731714.app805204.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (downloadIntent != null) {
                // The download's extras, including the autoplay flag and intent, are copied first.
                // The three puts that follow then override any extras with the same names.
                updateIntent.putExtras(downloadIntent.getExtras());
            }
            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
            updateIntent.putExtra("com.mivorio.dev731714.app805204.extra.KEY", url);
            updateIntent.putExtra("com.mivorio.dev731714.app805204.extra.PATH", path);

            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    /**
     * Ignores a null or empty name, and removes the entry when cache is null. The map is created
     * on first use.
     */
    public static void registerCache(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(file, cache);
                } else {
                    caches.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for a name never
     * registered.
     */
    public static AudioCacheMap getCache(String file) {
        AudioCacheMap result = null;
        if (file != null && file.length() > 0) {
            if (caches != null) {
                result = caches.get(file);
            }
        }
        return result;
    }

    /**
     * Stores a per-file flag under "notfound_" plus the file name in a private preferences file
     * named after this class. isNotFound reads the flag back, and mergeFile skips flagged files.
     * apply updates the in-memory preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "notfound_" + file;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Attached to every cache this service makes current. A successful delete sends DELETED, and a
     * failure sends ERROR with the key in EXTRA_FILE and a message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * This map exists from construction on, but statusListener is attached to it only in onCreate.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Registers the map under the file name before starting AudioCacheSaver, so the map can be
     * found by that name through getCache. A second request for the same file is dropped while
     * savingFile still names it, and the saver receiver clears savingFile.
     */
    private void startSaver(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0 && cache != null) {
            if (!file.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(file, cache);
                intent.putExtra(EXTRA_FILENAME, file);
                savingFile = file;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * With no registered cache for the file, a fresh empty cache becomes current at once, unless
     * clearOld is set, in which case the current cache is kept, and a load is started. The LOADED
     * broadcast later calls this again with clearOld true, so the
     * loaded cache absorbs anything recorded meanwhile. With a registered cache, the service's
     * listeners are attached, so status changes and deletions reach this instance.
     */
    private void selectCache(String file, boolean clearOld) {
        AudioCacheMap cache = getCache(file);
        if (cache == null) {
            if (!clearOld || currentCache == null) {
                currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            }
            currentCache.statusListener = statusListener;
            registerCache(file, currentCache);
            // The LOADED broadcast for this file re-enters through the registered branch.
            startLoader(file);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // The merge is skipped when the registered map is already current, as happens when
            // this method registered currentCache itself before starting the load.
            if (clearOld && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        // Set in both branches, and only after the cache has been chosen.
        currentFile = file;
    }

    /**
     * Returns false for a null or empty name and for any file never flagged.
     */
    private static boolean isNotFound(Context context, String file) {
        boolean result = false;
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                String key = "notfound_" + file;
                result = prefs.getBoolean(key, false);
            }
        }
        return result;
    }

    /**
     * Cuts at the last '/', or at the last backslash only when there is no '/'. For example,
     * "a/b/c.mp3" gives "c.mp3", "x\y.ogg" gives "y.ogg", a path with no separator comes back
     * whole, and null gives "".
     */
    private static String getFileName(String path) {
        String result = "";
        if (path != null) {
            result = path;
            int p = path.lastIndexOf('/');
            if (p < 0) {
                p = path.lastIndexOf('\\');
            }
            if (p >= 0) {
                result = path.substring(p + 1);
            }
        }
        return result;
    }

    /**
     * Handles a load started by mergeFile. The loaded map for the other file absorbs currentCache
     * and becomes current, registered under currentFile, so that file's entries now live under the
     * current name. The other file's stored copy in the app's private file area is then deleted in
     * the background, the file is flagged not found so mergeFile won't request it again, and its
     * registry entry is dropped. Returns false for the current file or when no map is registered
     * for the name, and in that case the LOADED handler broadcasts nothing.
     */
    private boolean mergeAndDelete(String file) {
        boolean result = false;
        if (file != null && file.length() > 0) {
            if (!file.equals(currentFile)) {
                AudioCacheMap cache = getCache(file);
                if (cache != null) {
                    if (cache != null) {
                        cache.deleteListener = deleteListener;
                        cache.statusListener = statusListener;
                        if (cache != currentCache && currentCache != null) {
                            cache.merge(currentCache);
                        }
                        currentCache = cache;
                        // Registering under currentFile rather than file keeps the next save and
                        // getCache lookups pointed at the merged map.
                        registerCache(currentFile, currentCache);
                    }
                    File cacheFile = getFileStreamPath(file);
                    final String fullPath = cacheFile.getAbsolutePath();
                    if (cacheFile.exists()) {
                        // The deletion result is not used, so the file is flagged and unregistered
                        // whether or not the delete succeeds.
                        DeleteFileTask tsk = new DeleteFileTask(new DeleteFileTask.Callback() {
                            @Override
                            public final void onFinished(boolean result) {
                            }
                        });
                        tsk.execute(fullPath);
                    }
                    AudioCacheService.markNotFound(this, file);
                    if (file != null && file.length() > 0 && caches != null) {
                        caches.remove(file);
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * This and the accessors below all work on currentCache and do nothing, or return "", false or
     * an empty item, when it is null, as it is after onDestroy.
     */
    public final void setProgress2(String url, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(url, progress);
        }
    }

    /**
     * Stamps lastChangeTime, so any status change marks the cache as unsaved for saveIfChanged and
     * for ONLY_IF_CHANGED save requests. The status goes out as its enum name, which receivers can
     * turn back into a value with CacheState.valueOf.
     */
    private PlaylistLoader.Listener statusListener = new PlaylistLoader.Listener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, file);
            broadcastManager.sendBroadcast(intent);

            if (externalListener != null) {
                externalListener.onStatusChanged(file, status);
            }
        }
    };

    public final void updateProgress(String url, int progress, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.updateProgress(url, progress, status);
        }
    }

    /**
     * The flag is stored through setDownloaded.
     */
    public final void setItemFlag(String url, boolean flag) {
        if (currentCache != null) {
            currentCache.setDownloaded(url, flag);
        }
    }

    public final void setItemState(String url, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setState(url, status);
        }
    }

    public final String getPartialPath(String url) {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getPartialPath(url);
        }
        return result;
    }

    public final String getFilePath(String url) {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getFilePath(url);
        }
        return result;
    }

    public final boolean isDownloaded(String url) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.isDownloaded(url);
        }
        return result;
    }

    public final boolean containsItem(String url) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.contains(url);
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no current cache.
     */
    public final CacheItem getCacheItem(String url) {
        CacheItem result;
        if (currentCache != null) {
            result = currentCache.getItem(url);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * Returns true as soon as the item is marked downloaded and the cache is available, before
     * deletion finishes, and the real outcome arrives later as a DELETED or ERROR broadcast. If
     * the file is already gone from disk, the entry is reset to READY at once with no broadcast.
     * Returns false for an empty URL, an unavailable cache or an item not marked downloaded.
     */
    public final boolean deleteCached(final String url) {
        boolean result = false;
        if (currentCache != null && url != null && url.length() > 0) {
            if (CacheSettings.isCacheAvailable()) {
                if (currentCache.isDownloaded(url)) {
                    result = true;
                    final String path = currentCache.getFilePath(url);
                    if (path != null && path.length() > 0) {
                        File f = new File(path);
                        if (f.exists()) {
                            // The callback reads currentCache when it runs, not when the task
                            // starts.
                            DeleteFileTask tsk = new DeleteFileTask(new DeleteFileTask.Callback() {
                                @Override
                                public final void onFinished(boolean result) {
                                    if (result) {
                                        currentCache.setDownloaded(url, false);
                                        currentCache.setState(url, CacheState.READY);
                                        broadcastDeleted(url, path);
                                    } else {
                                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            tsk.execute(path);
                        } else {
                            currentCache.setDownloaded(url, false);
                            currentCache.setState(url, CacheState.READY);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Acts only on items that are QUEUED or DOWNLOADING. The result comes back as a CANCELLED
     * broadcast from FileDownloader, and that broadcast updates the state and the download count.
     * Passing currentFile lets the receiver treat that broadcast as belonging to the current file.
     */
    public final void cancelDownload(String url) {
        if (currentCache != null && url != null && url.length() > 0) {
            CacheState status = currentCache.getState(url);
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev731714.app805204.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, url);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(intent);
            }
        }
    }

    /**
     * No overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String url) {
        return downloadAudio(url, false, false, null);
    }

    /**
     * The channel id must match the channel created in onCreate. Only-alert-once and ongoing keep
     * progress updates from alerting again or being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Because ArraySet ignores duplicates, a URL added both here by downloadAudio and by the
     * DOWNLOADING broadcast is held once.
     */
    private void markPending(String key) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(key);
    }

    final boolean isPending(String key) {
        boolean result = false;
        if (pendingUrls != null && key != null) {
            result = pendingUrls.contains(key);
        }
        return result;
    }

    /**
     * The set is dropped once empty, and isPending treats null as not pending.
     */
    private void removePending(String key) {
        if (pendingUrls != null) {
            pendingUrls.remove(key);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    /**
     * The count is clamped at zero so extra finish events can't drive it negative. For example,
     * two queued downloads give a count of 2. The first finish brings it to 1 and the notification
     * stays, and the second brings it to 0, saves if changed and removes the notification.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Every call that passes the pending check raises activeDownloads and shows the foreground
     * notification, before any other check. Each later DOWNLOADED, CANCELLED or ERROR broadcast
     * for a pending URL lowers the count again through onDownloadFinished; a call that queues
     * nothing lowers it at once. A URL already pending returns true without queuing a second
     * download.
     */
    public final boolean downloadAudio(String url, boolean overWrite, boolean autoplay, PendingIntent autoplayIntent) {
        // This return happens before the count is raised, so a duplicate request leaves it
        // unchanged.
        if (isPending(url)) {
            return true;
        }
        String text = "";
        showForegroundNotification(getNotificationBuilder()
                .setContentText(text)
                .build());

        boolean result = false;
        if (currentCache != null && url != null && url.length() > 0) {
            // The shortcut needs both the downloaded flag and the file on disk. If the file is
            // missing, the code falls through to a fresh download.
            if (!overWrite && currentCache.isDownloaded(url)) {
                String path = currentCache.getFilePath(url);
                File f = new File(path);
                if (f.exists()) {
                    currentCache.setState(url, CacheState.READY);
                    broadcastAlreadyInCache(url, path);
                    result = true;
                }
            }
            if (!result) {
                if (CacheSettings.isCacheAvailable()) {
                    // The item is marked QUEUED and its directory created before FileDownloader
                    // starts. The path sent is read back from the cache after setPath, not taken
                    // from createPath.
                    currentCache.setState(url, CacheState.QUEUED);
                    File dir = new File(currentCache.getDirectory());
                    dir.mkdirs();
                    String path = currentCache.createPath(url);
                    currentCache.setPath(url, path);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra(EXTRA_FROM_URI, url);
                    downloadIntent.putExtra(EXTRA_TO_PATH, path = currentCache.getFilePath(url));
                    downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                    downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }
                    // The overWrite argument only decides whether the in-cache shortcut is
                    // skipped, and the downloader always receives false.
                    downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> mimeTypes = new ArrayList<String>();
                    mimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);
                    startService(downloadIntent);
                    markPending(url);
                    result = true;
                }
            }
        }
        // When nothing became pending, the raise is undone at once. This covers a missing URL or
        // cache, an item already in cache, or an unavailable cache. For example, with one other
        // download running, the count goes 1, then 2, then back to 1, and the notification stays.
        if (!isPending(url)) {
            onDownloadFinished();
        }
        return result;
    }

    public final String getCacheDirectory() {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getDirectory();
        }
        return result;
    }

    /**
     * file must not be null. Selecting the current file again does nothing. When a file is already
     * current, it is saved first and the new file then gets a fresh map. When none is current yet,
     * selectCache keeps the existing entries and moves them to the new name.
     */
    public final void switchFile(String file) {
        if (file.length() > 0) {
            if (currentCache != null) {
                if (file.equals(currentFile)) {
                    return;
                }
                // Save the old file before switching
                if (currentFile != null && currentFile.length() > 0) {
                    // The save runs asynchronously, but the old map stays registered under the old
                    // name, so the save still has it after currentCache moves on.
                    saveCurrent();
                } else {
                    selectCache(file, true);
                    return;
                }
            }
            selectCache(file, false);
        }
    }

    /**
     * Skipped for files flagged not found and for the current file. The load carries
     * MERGE_AND_DELETE, so its LOADED broadcast goes to mergeAndDelete, and it bypasses the
     * loadingFile tracking.
     */
    public final void mergeFile(String file) {
        if (file.length() > 0 && !isNotFound(this, file) && !file.equals(currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, file);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    /**
     * Registers the map under currentFile before saving so the saver can find it by that name.
     */
    private void saveCurrent() {
        registerCache(currentFile, currentCache);
        saveCache(currentFile);
    }

    /**
     * Whatever file name is given, the map saved is currentCache.
     */
    private void saveCache(String file) {
        startSaver(file, currentCache);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The intent and its action are read without a null check. START_NOT_STICKY keeps the system
     * from restarting the service with a null intent after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // ACTION_START and ACTION_SET_ITEM only start the service or keep it running, and do no
        // further work.
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            // A missing file name falls back to currentFile. If both are empty, startSaver or
            // startLoader ignores the request.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save happens only when a change was stamped after the
            // last completed save.
            boolean ifChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!ifChanged || isChangedSinceSave()) {
                saveCache(file);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            startLoader(file);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overWrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloadAudio(url, overWrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCached(url);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for clients that bind again later.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O on, a notification needs its channel to exist before startForeground uses
        // it. The channel is low importance, with no lights, vibration or badge, and is hidden on
        // the lock screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel id must match the id used by getNotificationBuilder.
            final String CHANNEL_ID = "audio_cache";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces the map only if it is null or the shared EMPTY_CACHE, so a map made at
        // construction is kept.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE) {
            int cacheSize = getDefaultCacheSize();
            currentCache = new AudioCacheMap(cacheSize, deleteListener);
        }
        // The map made at construction has no status listener until this line.
        currentCache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Listens for FileDownloader outcomes. DOWNLOADING is handled separately, and
            // DOWNLOADED, PROGRESS, CANCELLED and ERROR form one chain.
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev731714.app805204.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev731714.app805204.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev731714.app805204.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev731714.app805204.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev731714.app805204.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev731714.app805204.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting savingFile and loadingFile at registration lets the first save or load
                // request through.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev731714.app805204.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev731714.app805204.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev731714.app805204.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev731714.app805204.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Every outgoing broadcast carries CATEGORY_DEFAULT and goes through the local manager, so
     * only receivers in this process see it.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_FILE is empty, so receivers get no file or message with this error.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message goes in EXTRA_ERROR_MESSAGE, and the file, or the URL for item errors, goes in
     * EXTRA_FILE.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers are unregistered first, so no broadcast arrives during teardown. The outcome of
     * the save started by saveIfChanged is therefore never seen by this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map stays in the static registry, and detaching the listeners stops it from calling
        // back into this destroyed instance.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * A request for the file already loading is ignored. Starting the load also clears pendingFile
     * if it names the same file.
     */
    final void startLoader(String file) {
        if (file != null && file.length() > 0) {
            if (!file.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, file);
                loadingFile = file;
                startService(intent);
                if (file.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            System.currentTimeMillis();
            saveCurrent();
        }
    }

    /**
     * Both stamps start at 0, so this reads as unchanged until the first stamped change.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handles the outcome of startCacheUpdate. SAVED fires the autoplay intent when flagged and
     * broadcasts DOWNLOADED. If the key is still pending, that outcome and CANCELLED or ERROR also
     * remove it and lower the download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app805204.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The PendingIntent is no longer valid
                            }
                        }
                    }
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev731714.app805204.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        onDownloadFinished();
                    }
                }
            } else if ("com.mivorio.dev731714.app805204.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Handles both plain loads and MERGE_AND_DELETE loads. A plain load is applied only if its
     * file is still current, so a load for a file switched away from is ignored. For merge loads,
     * FILE_NOT_FOUND flags the file so it isn't requested again, and ERROR is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app805204.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.length() > 0) {
                    boolean deleteAfterLoad = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (deleteAfterLoad) {
                        boolean result = mergeAndDelete(file);
                        if (result) {
                            // The merged result is stamped as changed so a later saveIfChanged or
                            // ONLY_IF_CHANGED save writes it out.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else {
                        if (file.equals(currentFile)) {
                            selectCache(file, true);
                            if (file.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            // Stamped as changed because selectCache may have merged entries
                            // recorded during the load into the loaded map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app805204.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev731714.app805204.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                boolean deleteAfterLoad = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (deleteAfterLoad) {
                    AudioCacheService.markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev731714.app805204.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                boolean deleteAfterLoad = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!deleteAfterLoad) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * A broadcast counts as active when it names the current file. Broadcasts for other files are
     * still handled when the current map contains the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final boolean active = audioCacheFileName != null && audioCacheFileName.equals(currentFile);
            if ("com.mivorio.dev731714.app805204.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (active || currentCache.contains(url)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setState(url, CacheState.DOWNLOADING);
                        // Marking it pending here lets the later DOWNLOADED, CANCELLED or ERROR
                        // handling settle it.
                        markPending(url);
                        broadcastDownloading(url, toPath);
                    }
                }
            }
            if ("com.mivorio.dev731714.app805204.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (active || currentCache.contains(url)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setDownloaded(url, true);
                        currentCache.setState(url, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The PendingIntent is no longer valid
                                }
                            }
                        }
                        // For the current file, the count is lowered even when the URL was not
                        // pending. onDownloadFinished clamps it at zero.
                        final boolean activeOrPending = active || isPending(url);
                        if (activeOrPending) {
                            removePending(url);
                            broadcastDownloaded(url, toPath);
                            onDownloadFinished();
                        } else {
                            broadcastDownloaded(url, toPath);
                        }
                    }
                    // For another file, the result is passed to AudioCacheUpdater whether or not
                    // the current map holds the URL.
                    if (!active) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        startCacheUpdate(audioCacheFileName, url, path, intent);
                    }
                }
            } else if ("com.mivorio.dev731714.app805204.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (active || currentCache.contains(url)) {
                        // Both values default to 0 when missing. A max and progress of 0 with
                        // indeterminate false removes the progress bar.
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String text = "";
                        if (toPath != null) {
                            text = getFileName(toPath);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the foreground notification's id, so the shown notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev731714.app805204.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (active || currentCache.contains(url)) {
                        // The item is left CANCELLED, not reset to READY.
                        currentCache.setState(url, CacheState.CANCELLED);

                        if (active || isPending(url)) {
                            removePending(url);
                            onDownloadFinished();
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app805204.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (active || currentCache.contains(url)) {
                        currentCache.setState(url, CacheState.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Unlike broadcastErrorMessage, the downloader's message goes in
                            // EXTRA_FILE and no EXTRA_ERROR_MESSAGE is set.
                            errorIntent.putExtra(EXTRA_FILE, errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (active || isPending(url)) {
                            removePending(url);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on outcomes for savingFile. Only SAVED stamps lastSaveTime, but all three outcomes
     * clear savingFile and start the load of any waiting pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app805204.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(file);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev731714.app805204.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev731714.app805204.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Actions accepted by onStartCommand.
     */
    public static final String ACTION_START = "com.mivorio.dev731714.app805204.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev731714.app805204.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev731714.app805204.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev731714.app805204.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev731714.app805204.AudioCache.action.DELETE";

    /**
     * Actions of the local broadcasts this service sends.
     */
    public static final String BROADCAST_LOADED = "com.mivorio.dev731714.app805204.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev731714.app805204.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev731714.app805204.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev731714.app805204.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev731714.app805204.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev731714.app805204.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.mivorio.dev731714.app805204.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev731714.app805204.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Extra keys shared by the intents sent to and from this service and its helper services.
     */
    public static final String EXTRA_FILE = "com.mivorio.dev731714.app805204.extra.FILE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev731714.app805204.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev731714.app805204.extra.MERGE_AND_DELETE";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev731714.app805204.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev731714.app805204.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev731714.app805204.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev731714.app805204.extra.TOTAL_BYTES";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev731714.app805204.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev731714.app805204.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev731714.app805204.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev731714.app805204.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev731714.app805204.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev731714.app805204.extra.TIMESTAMP";
    public static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.extra.STATUS";

}
