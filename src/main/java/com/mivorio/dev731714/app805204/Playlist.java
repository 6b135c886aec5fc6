/*
 * Holds an ordered track list with a current index and derives a play order from the shuffle mode:
 * plain index order, or a stored permutation while shuffling. advance() and previous() move the
 * current index along that order under the repeat mode. PlaylistExpander builds lists from
 * resource arrays or by fetching RSS feeds on a worker thread, and cancel() may be called from
 * another thread. PlaylistLoader writes a list to, and reads it back from, a JSON file in the
 * app's private files. Both helpers keep a volatile state whose check-and-set steps run under the
 * helper's own lock.
 */
package com.mivorio.dev731714.app805204;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index and a play order that follows the shuffle
 * and repeat modes. Built by PlaylistExpander, stored by PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user skips; COMPLETED: the current track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static final Random RANDOM = new Random();

    /** Owner class name. */
    public String id;
    /** Playlist key, "AudioNNNNNN/playlist_K". */
    public String title;
    public String author;
    public String description;
    public String imageUrl;
    public String link;
    /** Asset folder of the list's asset tracks. */
    public String folder;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    /**
     * Fixed at construction; the expander passes in a copy of its list and the loader passes in a
     * list it built.
     */
    private final List<AudioItem> items;
    /** Play order used while shuffling: a permutation of the item indexes. */
    private int[] order;
    /**
     * -1 means no current track. Other values are stored unchecked, and every reader treats an
     * out-of-range index as no current track.
     */
    private int currentIndex = -1;

    /**
     * Only the nested expander and loader create playlists, so they alone fill items, order and
     * currentIndex directly.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** Hook the screens call before comparing playlists; nothing to prepare. */
    public static void prepare() {
    }

    /** True if any entry of the track types array is of an expandable type (a feed). */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        // filesResId is not read; only the entries of the track types array decide the answer.
        for (String word : context.getResources().getStringArray(trackTypesResId)) {
            if (TrackType.parse(word).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null for -1 and any other out-of-range index, so callers can pass currentIndex
        // without checking it.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check here. An invalid index makes getCurrentItem return null, and the next
     * advance() or previous() starts from the first track in play order.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Items are compared with matches(), and the lowest matching index wins when the list
            // holds duplicates.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url never matches, not even an item whose url is also null.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** New random play order, starting with the current item if there is one. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // The current item is kept out of the shuffle so it can be placed first. For example,
            // 4 items with current 2 can give the order [2, 0, 3, 1], so turning shuffle on does
            // not jump away from the playing track.
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes, RANDOM);
        // With currentIndex at -1 or out of range, the loop above excluded nothing, and the result
        // is a full random permutation of all items.
        if (isValidIndex(currentIndex)) {
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /** Steps back in play order; from the first track only ALL_TRACKS wraps to the last. */
    public void previous() {
        // Positions are taken within play order, not item indexes, so under SHUFFLE previous means
        // the preceding entry of the permutation.
        int[] playOrder = playOrder();
        if (playOrder.length == 0) {
            currentIndex = -1;
            return;
        }
        int position = positionOf(currentIndex, playOrder);
        // When the current index is not in the order, such as -1, previous starts at the first
        // track rather than the last. At position 0 without ALL_TRACKS, the index stays where it
        // is.
        if (position < 0) {
            currentIndex = playOrder[0];
        } else if (position > 0) {
            currentIndex = playOrder[position - 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder[playOrder.length - 1];
        }
    }

    /**
     * Moves to the next track in play order. A finished track is repeated under ONE_TRACK; past the
     * last track ALL_TRACKS wraps, otherwise a finished list ends (-1) and a manual skip stays.
     */
    public void advance(AdvanceReason reason) {
        int[] playOrder = playOrder();
        if (playOrder.length == 0) {
            currentIndex = -1;
            return;
        }
        // A completed track under ONE_TRACK leaves the index unchanged so the same track plays
        // again; a manual skip still moves on.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        int position = positionOf(currentIndex, playOrder);
        // Trace with 3 items in order [0, 1, 2] and current 2: ALL_TRACKS gives 0, COMPLETED with
        // OFF gives -1 (playback ends), and MANUAL with OFF keeps 2. A current index of -1 starts
        // at 0.
        if (position < 0) {
            currentIndex = playOrder[0];
        } else if (position + 1 < playOrder.length) {
            currentIndex = playOrder[position + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder[0];
        } else if (reason != AdvanceReason.MANUAL) {
            currentIndex = -1;
        }
    }

    /** Same list: same id and title. */
    public boolean isSamePlaylist(Playlist other) {
        // Checks identity of the list only, by id and title; the items are not compared.
        return other != null && equal(id, other.id) && equal(title, other.title);
    }

    /** Same object, or the same list with the same items in the same play order. */
    public boolean isEqualTo(Object other) {
        // Unlike isSamePlaylist, the title is not compared here, but the tracks must match in play
        // order.
        return other == this || (other instanceof Playlist && equal(id, ((Playlist) other).id)
                && hasSameOrder((Playlist) other));
    }

    /** Same items in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Equal sizes also give equal lengths for both play order arrays, because playOrder()
        // always returns an array as long as its own item list.
        if (other == null || other.size() != size()) {
            return false;
        }
        int[] mine = playOrder();
        int[] theirs = other.playOrder();
        for (int i = 0; i < mine.length; i++) {
            // The comparison follows play order, so the same tracks shuffled differently do not
            // count as the same order.
            if (!items.get(mine[i]).matches(other.items.get(theirs[i]))) {
                return false;
            }
        }
        return true;
    }

    private int[] playOrder() {
        // The stored permutation is used only in SHUFFLE mode and only while its length still
        // matches the items. A list never shuffled, or loaded without an order, falls back to the
        // identity order 0..n-1.
        if (shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size()) {
            return order;
        }
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    /**
     * Linear search that returns the position of index within the order, or -1 when it is absent,
     * which is always the case for -1.
     */
    private static int positionOf(int index, int[] playOrder) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Null-safe string equality: two nulls are equal, and null never equals a non-null value.
     */
    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Builds a Playlist: in screens from the four resource arrays (no network), in
     * PlaylistManagers by expand(), which fetches every feed entry and inlines its tracks.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Applies to both the connect and read timeouts of each feed request.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        /** Playlist key "AudioNNNNNN/playlist_K": the list's title and asset folder. */
        public String name;
        /** Owner class name: the list's id. */
        public String playlistId;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String author;
        public String description;
        public String imageUrl;
        public String link;
        /**
         * Written by the worker and by cancel() on other threads. Transitions run under this
         * object's lock: PENDING to RUNNING to FINISHED, and PENDING or RUNNING to CANCELLED.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Set when a feed fetch throws; build() then returns null.
         */
        private volatile boolean failed;
        /**
         * The feed connection in progress, kept so that cancel() on another thread can disconnect
         * it.
         */
        private volatile HttpURLConnection connection;

        /**
         * Leaves playlistId and name null, and the context is not stored.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /** Adds one item per entry of the four parallel arrays, without fetching anything. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            String[] files = context.getResources().getStringArray(filesResId);
            String[] titles = context.getResources().getStringArray(titlesResId);
            String[] descriptions = context.getResources().getStringArray(descriptionsResId);
            String[] trackTypes = context.getResources().getStringArray(trackTypesResId);
            // files sets the count, so the titles, descriptions and track types arrays must each
            // be at least as long as files.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], TrackType.parse(trackTypes[i]), titles[i], descriptions[i]));
            }
            return this;
        }

        /**
         * Adds the entries of the four parallel arrays, replacing each feed entry by the tracks
         * its RSS document lists and taking the feed's author, description, image and link. Runs
         * on a worker thread; a failed fetch or a cancel makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Checking and setting under the lock means a cancel() that came first wins and
            // nothing is fetched.
            synchronized (this) {
                if (state == ExpanderState.CANCELLED) {
                    return this;
                }
                state = ExpanderState.RUNNING;
            }
            try {
                // Cancellation is checked between entries; within a feed, the parse loop checks it
                // per event, and cancel() also disconnects the open connection.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    TrackType type = TrackType.parse(trackTypes[i]);
                    if (type.isExpandable()) {
                        fetchFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], type, titles[i], descriptions[i]));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // An exception raised after a cancel is not printed. failed is set either way, and
                // build() returns null in both cases.
                if (!isCancelled()) {
                    e.printStackTrace();
                }
                failed = true;
            } finally {
                // Cleared so that a later cancel() does not disconnect a connection that is
                // already done.
                connection = null;
            }
            synchronized (this) {
                // Only a RUNNING expansion becomes FINISHED; a cancel during the run stays
                // CANCELLED.
                if (state == ExpanderState.RUNNING) {
                    state = ExpanderState.FINISHED;
                }
            }
            return this;
        }

        private void fetchFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            // Published before the cancel check. cancel() sets the state and then reads this
            // field, so it either sees the connection and disconnects it, or the check below sees
            // CANCELLED.
            connection = conn;
            if (isCancelled()) {
                return;
            }
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 fails the whole expansion, not just this feed.
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                InputStream in = conn.getInputStream();
                try {
                    parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                conn.disconnect();
            }
        }

        /** RSS 2.0: channel metadata, and one remote track per item with an enclosure url. */
        private void parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect the encoding from the document itself.
            parser.setInput(in, null);
            String channelTitle = null;
            String channelAuthor = null;
            boolean inItem = false;
            boolean inImage = false;
            AudioItem item = null;
            List<AudioItem> found = new ArrayList<>();
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (isCancelled()) {
                    return;
                }
                String tag = parser.getName();
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(tag)) {
                        // An item is kept only if its enclosure gave a non-empty url; items
                        // without a playable url are dropped.
                        if (item.url != null && !item.url.isEmpty()) {
                            found.add(item);
                        }
                        inItem = false;
                    } else if ("image".equals(tag)) {
                        inImage = false;
                    }
                } else if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(tag)) {
                        inItem = true;
                        item = new AudioItem(null, TrackType.REMOTE, null, null);
                    } else if (inItem) {
                        if ("enclosure".equals(tag)) {
                            item.url = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(tag)) {
                            item.title = parser.nextText().trim();
                        } else if ("description".equals(tag)) {
                            item.description = parser.nextText().trim();
                        } else if ("author".equals(tag) || "itunes:author".equals(tag) || "dc:creator".equals(tag)) {
                            item.artist = parser.nextText().trim();
                        } else if ("pubDate".equals(tag)) {
                            // An RFC 822 pubDate splits on whitespace into weekday, day, month,
                            // year, time and zone, so word 3 is the year. Fewer than four words
                            // leaves year null.
                            String[] words = parser.nextText().trim().split("\\s+");
                            item.year = words.length > 3 ? words[3] : null;
                        }
                    } else if (inImage) {
                        if ("url".equals(tag)) {
                            imageUrl = parser.nextText().trim();
                        }
                    } else if ("image".equals(tag)) {
                        inImage = true;
                    } else if ("itunes:image".equals(tag)) {
                        imageUrl = parser.getAttributeValue(null, "href");
                    } else if ("title".equals(tag)) {
                        // The channel title is not used as the playlist title; it becomes the
                        // album of each track from this feed.
                        channelTitle = parser.nextText().trim();
                    } else if ("description".equals(tag)) {
                        // Description and link go straight into the expander's fields, so with
                        // several feeds the last feed that has them wins.
                        description = parser.nextText().trim();
                    } else if ("link".equals(tag)) {
                        link = parser.nextText().trim();
                    } else if ("author".equals(tag) || "itunes:author".equals(tag) || "managingEditor".equals(tag)) {
                        channelAuthor = parser.nextText().trim();
                    }
                }
            }
            // A feed without an author keeps the author set earlier, either by the caller or by a
            // previous feed.
            if (channelAuthor != null) {
                author = channelAuthor;
            }
            for (AudioItem track : found) {
                // Tracks without their own artist take the feed's author, which may still be null.
                if (track.artist == null) {
                    track.artist = author;
                }
                track.album = channelTitle;
                // Tracks are appended only after the whole document is parsed, so a cancel during
                // parsing adds none of them.
                items.add(track);
            }
        }

        /** The list, or null after a failed or cancelled expansion. */
        public Playlist build() {
            if (failed || isCancelled()) {
                return null;
            }
            // Copies the items, so later changes to the expander's list do not reach the built
            // playlist.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = playlistId;
            playlist.title = name;
            // The playlist key serves as both title and asset folder.
            playlist.folder = name;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The order is made here, while there is no current index yet (-1), so it is a full
            // random permutation.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** Stops a pending or running expansion; safe from any thread. */
        public void cancel() {
            synchronized (this) {
                // A finished expansion stays FINISHED, so build() still returns its result after a
                // late cancel().
                if (state == ExpanderState.FINISHED) {
                    return;
                }
                state = ExpanderState.CANCELLED;
            }
            // Read once into a local, because the worker can clear the field at any moment.
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }
    }

    /**
     * Reads and writes a playlist file (JSON) in the app's private files: the list's fields, its
     * items, play order, current index, modes and the time it was saved.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Can be set to CANCELLED from another thread; load() checks it between reads and before
         * parsing.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved (ms). */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; FileNotFoundException if there is none. Unreadable data leaves the state
         * FAILED and throws IOException. A cancel stops it before the data is parsed.
         */
        public void load(Context context, String fileName) throws IOException {
            // Same guard as the expander's: a cancel set before the load begins makes it return
            // without reading.
            synchronized (this) {
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                state = LoaderState.RUNNING;
            }
            String text;
            try {
                FileInputStream in = context.openFileInput(fileName);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    // The state check between reads lets a cancel stop early; the partial text is
                    // then dropped by the check after the loop.
                    while ((count = in.read(buffer)) > 0 && state != LoaderState.CANCELLED) {
                        bytes.write(buffer, 0, count);
                    }
                    text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                JSONArray jsonItems = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < jsonItems.length(); i++) {
                    JSONObject jsonItem = jsonItems.getJSONObject(i);
                    AudioItem item = new AudioItem(string(jsonItem, "url"),
                            TrackType.valueOf(jsonItem.getString("type")),
                            string(jsonItem, "title"), string(jsonItem, "description"));
                    item.artist = string(jsonItem, "artist");
                    item.album = string(jsonItem, "album");
                    item.year = string(jsonItem, "year");
                    items.add(item);
                }
                // The read fields are applied to a fresh Playlist, and playlist is replaced only
                // after every one of them parsed, so an unreadable file keeps the previous result.
                Playlist loaded = new Playlist(items);
                loaded.id = string(json, "id");
                loaded.title = string(json, "title");
                loaded.folder = string(json, "folder");
                loaded.author = string(json, "author");
                loaded.description = string(json, "description");
                loaded.imageUrl = string(json, "imageUrl");
                loaded.link = string(json, "link");
                // valueOf throws IllegalArgumentException for a name outside the enum, which the
                // catch below turns into IOException.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Restored as stored, without a range check against the item count.
                loaded.currentIndex = json.getInt("currentIndex");
                // order is optional: a list saved without one loads with order null, and
                // playOrder() then uses index order.
                JSONArray jsonOrder = json.optJSONArray("order");
                if (jsonOrder != null) {
                    loaded.order = new int[jsonOrder.length()];
                    for (int i = 0; i < loaded.order.length; i++) {
                        loaded.order[i] = jsonOrder.getInt(i);
                    }
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist file " + fileName, e);
            }
            synchronized (this) {
                // Only a RUNNING load becomes FINISHED, so a cancel set during parsing is kept.
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.FINISHED;
                }
            }
        }

        /** The loaded playlist (null if none was loaded). */
        public Playlist getPlaylist(Context context) {
            // Returns the playlist given to the constructor or the one read by load(); context is
            // not read.
            return playlist;
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String fileName) throws IOException {
            // Requires a playlist, either from the constructor or from an earlier load().
            state = LoaderState.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("author", playlist.author);
                json.put("description", playlist.description);
                json.put("imageUrl", playlist.imageUrl);
                json.put("link", playlist.link);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // Saved as is, including -1 for no current track.
                json.put("currentIndex", playlist.currentIndex);
                // A list never shuffled saves no order key, which load() accepts.
                if (playlist.order != null) {
                    JSONArray jsonOrder = new JSONArray();
                    for (int index : playlist.order) {
                        jsonOrder.put(index);
                    }
                    json.put("order", jsonOrder);
                }
                JSONArray jsonItems = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject jsonItem = new JSONObject();
                    jsonItem.put("url", item.url);
                    jsonItem.put("type", item.type.name());
                    jsonItem.put("title", item.title);
                    jsonItem.put("description", item.description);
                    jsonItem.put("artist", item.artist);
                    jsonItem.put("album", item.album);
                    jsonItem.put("year", item.year);
                    jsonItems.put(jsonItem);
                }
                json.put("items", jsonItems);
                // MODE_PRIVATE replaces any existing file of that name rather than appending to
                // it.
                FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    // Written as UTF-8 to match the decoding in load().
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            state = LoaderState.FINISHED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /**
         * isNull is true for a missing key and for JSON null. Fields saved as null, which put()
         * leaves out, therefore read back as null instead of optString's empty string.
         */
        private static String string(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
