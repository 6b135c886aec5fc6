package com.mivorio.dev731714.app805204;

import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev731714.app805204.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The records of one audio cache file: URL -> state, cached file, "downloaded" flag and saved
 * playback position. Holds at most {@code capacity} records; the least recently used one is
 * dropped beyond that, and its downloaded file deleted (reported to the DeleteListener).
 * Every change of a record's state, flag, path or position is reported to the statusListener.
 * Thread-safe: the screens' sync tasks read it from a worker thread.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    /** Shared placeholder; never written. */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    private static final int FORMAT_VERSION = 1;

    public PlaylistLoader.Listener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;
    /**
     * Access order (third argument true): get and put move a key to the end, so iteration runs
     * from least to most recently used and trim() drops from the front.
     */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<String, Entry>(16, 0.75f, true);

    private static final class Entry {
        CacheState state = CacheState.NONE;
        /** The file, relative to the cache directory when inside it. */
        String path = "";
        boolean downloaded;
        /**
         * The saved playback position.
         */
        int progress;
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The directory the downloaded files go to: the app's own folder on external storage. */
    public String getDirectory() {
        File base = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files");
        return new File(base, "audio").getAbsolutePath();
    }

    public synchronized boolean contains(String url) {
        // containsKey is not an access, so this check leaves the use order unchanged.
        return url != null && entries.containsKey(url);
    }

    public synchronized CacheItem getItem(String url) {
        // get counts as a use and moves the record to the most recently used end.
        Entry e = url != null ? entries.get(url) : null;
        if (e == null) {
            return CacheItem.empty();
        }
        return new CacheItem(e.state, resolve(e.path), e.downloaded);
    }

    public synchronized CacheState getState(String url) {
        Entry e = url != null ? entries.get(url) : null;
        return e != null ? e.state : CacheState.NONE;
    }

    public synchronized boolean isDownloaded(String url) {
        Entry e = url != null ? entries.get(url) : null;
        return e != null && e.downloaded;
    }

    /**
     * The full path of a record's file, "" if it has none. A key that is no record but a stored
     * file name is resolved the same way (relative names under the cache directory).
     */
    public synchronized String getFilePath(String url) {
        if (url == null || url.length() == 0) {
            return "";
        }
        Entry e = entries.get(url);
        if (e != null) {
            return resolve(e.path);
        }
        // A key containing "://" is an unknown URL and has no file; anything else is taken as a
        // stored file name.
        return url.contains("://") ? "" : resolve(url);
    }

    /** The record's file as stored: relative to the cache directory when inside it. */
    public synchronized String getPartialPath(String url) {
        Entry e = url != null ? entries.get(url) : null;
        return e != null ? e.path : "";
    }

    /** A new file path in the cache directory for the URL, used by no record and no file yet. */
    public synchronized String createPath(String url) {
        // Example: if "song.mp3" is taken, "song-1.mp3", then "song-2.mp3" and so on are tried. A
        // name with no dot, or only a leading one, gets the number appended at its end.
        String name = URLUtil.guessFileName(url, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File dir = new File(getDirectory());
        File f = new File(dir, name);
        // Both the disk and the records are checked. Stored paths are relative, so only records
        // directly inside the cache directory can match.
        for (int i = 1; f.exists() || isPathUsed(f.getName()); i++) {
            f = new File(dir, base + "-" + i + ext);
        }
        return f.getAbsolutePath();
    }

    private boolean isPathUsed(String relative) {
        for (Entry e : entries.values()) {
            if (relative.equals(e.path)) {
                return true;
            }
        }
        return false;
    }

    public void setPath(String url, String path) {
        CacheState changed = null;
        synchronized (this) {
            // entry() creates a missing record, which may trim an older one and delete its file.
            Entry e = entry(url);
            String relative = relativize(path);
            // The relative form is compared, so the same file given as absolute or relative counts
            // as no change.
            if (e != null && !relative.equals(e.path)) {
                e.path = relative;
                changed = e.state;
            }
        }
        // The listener is called after the lock is released, so it may call back into this map.
        notifyChanged(url, changed);
    }

    public void setState(String url, CacheState state) {
        CacheState changed = null;
        synchronized (this) {
            Entry e = entry(url);
            // A null or unchanged state is not stored and reports nothing; unlike updateProgress,
            // null does not mean keep.
            if (e != null && state != null && state != e.state) {
                e.state = state;
                changed = state;
            }
        }
        notifyChanged(url, changed);
    }

    public void setDownloaded(String url, boolean downloaded) {
        CacheState changed = null;
        synchronized (this) {
            Entry e = entry(url);
            if (e != null && downloaded != e.downloaded) {
                e.downloaded = downloaded;
                // The listener takes only a state, so the record's current one is reported.
                changed = e.state;
            }
        }
        notifyChanged(url, changed);
    }

    public void setProgress(String url, int progress) {
        updateProgress(url, progress, null);
    }

    /** A null state keeps the current one. */
    public void updateProgress(String url, int progress, CacheState state) {
        CacheState changed = null;
        synchronized (this) {
            Entry e = entry(url);
            // Either a new position or a new non-null state counts as a change, and both are then
            // applied together.
            if (e != null && (progress != e.progress || (state != null && state != e.state))) {
                e.progress = progress;
                if (state != null) {
                    e.state = state;
                }
                changed = e.state;
            }
        }
        notifyChanged(url, changed);
    }

    /** Copies the other map's records in; on the same URL the other map's record wins. */
    public void merge(AudioCacheMap other) {
        // Merging into the shared empty map is refused so that it stays empty.
        if (other == null || other == this || this == EMPTY_CACHE) {
            return;
        }
        List<Map.Entry<String, Entry>> copy;
        // The other map is copied under its own lock and inserted under this one. Both locks are
        // never held together, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            copy = new ArrayList<Map.Entry<String, Entry>>(other.entries.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, Entry> me : copy) {
                Entry src = me.getValue();
                // Fresh Entry objects, so later changes in either map do not show in the other.
                Entry e = new Entry();
                e.state = src.state;
                e.path = src.path;
                e.downloaded = src.downloaded;
                e.progress = src.progress;
                // put moves an existing key to the most recently used end, so merged records count
                // as just used.
                entries.put(me.getKey(), e);
            }
            // Trims once after all inserts; records from either side may be dropped and their
            // files deleted.
            trim();
        }
    }

    /** Writes the records, oldest use first. */
    public synchronized void write(DataOutputStream out) throws IOException {
        // Layout: version, count, then per record url, state name, path (writeUTF), downloaded,
        // progress. Changing a field or a CacheState name needs a new FORMAT_VERSION. writeUTF
        // throws for strings over 65535 encoded bytes.
        out.writeInt(FORMAT_VERSION);
        out.writeInt(entries.size());
        for (Map.Entry<String, Entry> me : entries.entrySet()) {
            Entry e = me.getValue();
            out.writeUTF(me.getKey());
            out.writeUTF(e.state.name());
            out.writeUTF(e.path);
            out.writeBoolean(e.downloaded);
            out.writeInt(e.progress);
        }
    }

    /** Reads records written by {@link #write}; throws IOException on another format. */
    public synchronized void read(DataInputStream in) throws IOException {
        // Records are added to those already held; a URL already present is overwritten.
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown cache format");
        }
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String url = in.readUTF();
            Entry e = new Entry();
            try {
                // An unknown state name becomes an IOException, so callers treat it like a damaged
                // file.
                e.state = CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException ex) {
                throw new IOException(ex);
            }
            e.path = in.readUTF();
            e.downloaded = in.readBoolean();
            e.progress = in.readInt();
            entries.put(url, e);
        }
        // If reading fails part-way, the records read so far stay in the map untrimmed.
        trim();
    }

    private Entry entry(String url) {
        // Setters on a null or empty key, or on EMPTY_CACHE, change nothing and report nothing.
        if (url == null || url.length() == 0 || this == EMPTY_CACHE) {
            return null;
        }
        Entry e = entries.get(url);
        if (e == null) {
            e = new Entry();
            entries.put(url, e);
            // The new record sits at the most recently used end, so it is the last one trim()
            // would drop.
            trim();
        }
        return e;
    }

    /** Reports a change (a non-null state) outside the lock. */
    private void notifyChanged(String url, CacheState state) {
        PlaylistLoader.Listener listener = statusListener;
        if (state != null && listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    /** Drops the least recently used records beyond capacity, deleting their files. */
    private void trim() {
        Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator();
        while (entries.size() > capacity && it.hasNext()) {
            Map.Entry<String, Entry> me = it.next();
            it.remove();
            Entry e = me.getValue();
            // Only records marked downloaded own their file; the files of the others stay on disk.
            if (e.downloaded && e.path.length() > 0) {
                String path = resolve(e.path);
                File f = new File(path);
                // A file that is already gone counts as deleted.
                boolean ok = !f.exists() || f.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(me.getKey(), path, ok);
                }
            }
        }
    }

    private String resolve(String path) {
        if (path == null || path.length() == 0) {
            return "";
        }
        File f = new File(path);
        // Absolute paths are kept as stored; relative ones resolve under getDirectory().
        return f.isAbsolute() ? path : new File(getDirectory(), path).getAbsolutePath();
    }

    private String relativize(String path) {
        if (path == null) {
            return "";
        }
        // The trailing separator keeps a sibling such as ".../audio2/x" from matching ".../audio".
        String dir = getDirectory() + File.separator;
        return path.startsWith(dir) ? path.substring(dir.length()) : path;
    }
}
