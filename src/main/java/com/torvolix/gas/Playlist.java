/*
 * Keeps a list of AudioItems and moves a cursor over it for playback, either in list order or
 * through a shuffled order array, with the repeat mode deciding what happens at either end.
 * PlaylistExpander gathers items from resource arrays and, on a worker thread, from RSS feeds,
 * then copies them with the metadata into a new Playlist; its cancel may run on another thread and
 * disconnects the open feed request. PlaylistFileIo turns a Playlist into a JSON file in the files
 * directory and back, with its own cancel flag checked between I/O steps. Playlist has no method
 * that adds or removes items, so a list's tracks are fixed by whichever of these two made it.
 */
package com.torvolix.gas;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a cursor (the current index, -1 for none), the shuffle and repeat
 * modes and the playlist's metadata. Instances come from PlaylistExpander.build() and
 * PlaylistFileIo.getPlaylist(Context).
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * Cause of a forward move: MANUAL is the user pressing Next.
     */
    public enum AdvanceSource {
        MANUAL
    }

    // Class name of the owning activity
    public String id;
    // The list key, e.g. "Audio564862/playlist_2"
    public String name;
    // Asset sub-folder prefixed to asset uris; "" for none
    public String folder = "";
    /**
     * Not saved by PlaylistFileIo, so a loaded list is always Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * While SHUFFLE, move walks order instead of the list; switching back to SEQUENTIAL keeps
     * order but stops using it.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    /**
     * The metadata fields from here to autoTitle are not used by the cursor logic; they are only
     * carried from the expander by build and through the JSON file.
     */
    public String description;
    public String author;
    public String genre;
    public String category;
    public String imageUrl;
    public String version;
    public String created;
    public String extras;
    public String source;
    public String rootPath;
    public String sourceUrl;
    public String mediaFolder;
    public String fileGroup;
    public int nextItemIndex;
    public boolean loop;
    public boolean autoTitle;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * May hold any value through setCurrentIndex; move treats one outside the list like -1.
     */
    private int currentIndex = -1;

    // Play order while shuffled: order[n] is the index of the n-th track to play. Made on the first
    // shuffle() and again when the item count no longer fits it.
    private int[] order;

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not checked against size(); getCurrentItem then gives null and the next move starts
        // again from the first track.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int index = 0; index < items.size(); index++) {
            // Returns the first match, so with duplicates later copies are never found; matching
            // is AudioItem.matches, not equals.
            if (items.get(index).matches(item)) {
                return index;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int index = 0; index < items.size(); index++) {
            // A null uri never matches, even an item whose uri is null.
            if ((uri != null) && uri.equals(items.get(index).uri)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * The same logical list: same owner id and key. An expanded or reloaded copy of a list keeps
     * both, so it counts as the same list.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Compares only the two keys, with null equal to null; the tracks and cursor may differ.
        return (other != null) && equal(id, other.id) && equal(name, other.name);
    }

    // The very same instance
    public boolean isSameAs(Object other) {
        return this == other;
    }

    // Holds the same tracks in the same list order
    public boolean isEquivalentTo(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        if (other.size() != size()) {
            return false;
        }
        for (int index = 0; index < items.size(); index++) {
            // Order matters: the same tracks in another order are not equivalent. The cursor,
            // modes and metadata are not compared.
            if (!items.get(index).matches(other.items.get(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves the cursor to the track played before the current one, in shuffle order while
     * shuffled. At the start it wraps to the end only with ALL_TRACKS, otherwise it stays.
     */
    public void previous() {
        move(-1);
    }

    /**
     * Moves the cursor to the next track, in shuffle order while shuffled. At the end it wraps to
     * the start only with ALL_TRACKS, otherwise it stays. ONE_TRACK does not hold a manual move.
     */
    public void advance(AdvanceSource source) {
        move(1);
    }

    // Draws a new random play order
    public void shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int index = 0; index < items.size(); index++) {
            indexes.add(index);
        }
        // Builds 0..n-1 and lets Collections.shuffle permute it; with 3 items order may come out
        // as [2, 0, 1]. The cursor is not moved, so the current track's place in the new order
        // decides what comes next.
        Collections.shuffle(indexes);
        order = new int[indexes.size()];
        for (int position = 0; position < order.length; position++) {
            order[position] = indexes.get(position);
        }
    }

    /**
     * A resource playlist with a "podcast" entry must be expanded by its manager (loaded, expanded
     * and saved); any other is built at once with withResources.
     */
    public static boolean isExpandable(Context ctx, int trackTypesArrayRes, int trackFilesArrayRes) {
        String[] types = ctx.getResources().getStringArray(trackTypesArrayRes);
        for (String type : types) {
            // True if any entry of the types array is exactly podcast; an array with none gives
            // false.
            if (TYPE_PODCAST.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before the service's list is matched with a new one. Every Playlist holds its own
     * items, cursor and order, so there is no shared store to bring up to date.
     */
    public static void ensureStore() {
    }

    // Moves the cursor step places along the play order
    private void move(int step) {
        int count = items.size();
        // An empty list leaves the cursor untouched.
        if (count == 0) {
            return;
        }
        boolean shuffled = (shuffleMode == ShuffleMode.SHUFFLE);
        // Builds order on the first shuffled move when shuffle() has not been called yet.
        if (shuffled && ((order == null) || (order.length != count))) {
            shuffle();
        }
        int position;
        if (!isValidIndex(currentIndex)) {
            // With no current track, either direction starts at the first one.
            position = 0;
        } else {
            // While shuffled, the track's position in order is stepped, not its index: with order
            // [2, 0, 3, 1] and current index 0, position 1 plus 1 gives position 2, so the next
            // index is order[2] = 3.
            position = shuffled ? positionInOrder(currentIndex) : currentIndex;
            position += step;
            if ((position < 0) || (position >= count)) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return;
                }
                // Adding count before the modulo handles -1: with 4 tracks, previous from position
                // 0 gives (-1 + 4) % 4 = 3, and next from position 3 gives (4 + 4) % 4 = 0. OFF
                // and ONE_TRACK both return before this.
                position = (position + count) % count;
            }
        }
        // With no valid current track and shuffle on, the first track played is order[0], not
        // index 0.
        currentIndex = shuffled ? order[position] : position;
    }

    private int positionInOrder(int index) {
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        // A missing index gives position 0; since order is a permutation of every index of a list
        // its length, a valid current index is always found.
        return 0;
    }

    private static boolean equal(String a, String b) {
        // Null-safe string equality: two nulls are equal, a null and a value are not.
        return (a == null) ? (b == null) : a.equals(b);
    }

    // Track type strings of the *_track_types arrays
    private static final String TYPE_ASSET = "asset";
    private static final String TYPE_STREAM = "stream";
    private static final String TYPE_PODCAST = "podcast";

    /**
     * Anything that is neither asset nor stream, podcast and unknown strings included, maps to
     * REMOTE_FILE.
     */
    private static AudioItem.Source sourceOf(String type) {
        if (TYPE_ASSET.equals(type)) {
            return AudioItem.Source.ASSET;
        }
        if (TYPE_STREAM.equals(type)) {
            return AudioItem.Source.LIVE_STREAM;
        }
        return AudioItem.Source.REMOTE_FILE;
    }

    private static AudioItem newItem(String title, String description, String uri, AudioItem.Source source) {
        // Leaves every other AudioItem field as in a new AudioItem; artist, album and year are set
        // afterwards only by fromJson.
        AudioItem item = new AudioItem();
        item.title = title;
        item.description = description;
        item.uri = uri;
        item.source = source;
        return item;
    }

    /**
     * Builds a Playlist. Activities fill it synchronously from the resource arrays (withResources),
     * which leaves "podcast" entries out. Managers call expand on their worker thread, which also
     * replaces each "podcast" entry by the items of its RSS feed; cancel() may come from the main
     * thread meanwhile. build() gives null after a cancelled or failed expansion.
     */
    public static class PlaylistExpander {

        /**
         * phase goes PENDING, then RUNNING when expand starts, then DONE when it ends in any way;
         * withResources does not change it.
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;

        // Set on build() as Playlist.name
        public String playlistKey;
        // Set on build() as Playlist.id
        public String ownerClass;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public String description;
        public String author;
        public String genre;
        public String category;
        public String imageUrl;
        public String version;
        public String created;
        public String extras;
        public String source;
        public String rootPath;
        public String sourceUrl;
        public String mediaFolder;
        public String fileGroup;
        public int nextItemIndex;
        public boolean loop;
        public boolean autoTitle;

        /**
         * Gathers items from withResources and expand in call order, so calling both adds both
         * sets.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile because cancel and the state getters may run on another thread than expand.
         */
        private volatile int phase = PENDING;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * The feed request in progress, kept so cancel can disconnect it from another thread; null
         * between feeds.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context ctx) {
            // The owner id becomes the runtime class name of the given context, and playlistKey is
            // left null until set.
            ownerClass = ctx.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            ownerClass = id;
            playlistKey = name;
        }

        public PlaylistExpander withResources(Context ctx, int filesArrayRes, int titlesArrayRes,
                int descriptionsArrayRes, int typesArrayRes) {
            String[] files = ctx.getResources().getStringArray(filesArrayRes);
            String[] titles = ctx.getResources().getStringArray(titlesArrayRes);
            String[] descriptions = ctx.getResources().getStringArray(descriptionsArrayRes);
            String[] types = ctx.getResources().getStringArray(typesArrayRes);
            // files decides the count, so the titles, descriptions and types arrays must be at
            // least as long, entry n of each belonging together.
            for (int index = 0; index < files.length; index++) {
                if (!TYPE_PODCAST.equals(types[index])) {
                    items.add(newItem(titles[index], descriptions[index], files[index], sourceOf(types[index])));
                }
            }
            return this;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Blocks on network I/O for each podcast entry, which Android does not allow on the
            // main thread.
            phase = RUNNING;
            try {
                // cancelled is checked before each entry, so a cancel between feeds stops at once
                // without another request.
                for (int index = 0; (index < files.length) && !cancelled; index++) {
                    if (TYPE_PODCAST.equals(types[index])) {
                        // Feed items are inserted in place of the podcast entry, keeping the array
                        // order around them.
                        readFeed(files[index]);
                    } else {
                        items.add(newItem(titles[index], descriptions[index], files[index], sourceOf(types[index])));
                    }
                }
            } catch (IOException e) {
                // A disconnect from cancel() also ends up here; it counts as cancelled, not failed.
                if (!cancelled) {
                    // One failed feed ends the whole expansion; later entries are not read and
                    // build will give null.
                    e.printStackTrace();
                    failed = true;
                }
            } catch (XmlPullParserException e) {
                // Parse errors fail the expansion even after a cancel; build gives null either
                // way.
                e.printStackTrace();
                failed = true;
            } finally {
                // Reached after any exception too, so isRunning never stays true after expand
                // returns or throws.
                phase = DONE;
            }
            return this;
        }

        public Playlist build() {
            // Any cancel, even one after expand finished, makes build return null.
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = ownerClass;
            playlist.name = playlistKey;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            playlist.version = version;
            playlist.created = created;
            playlist.extras = extras;
            playlist.source = source;
            playlist.rootPath = rootPath;
            playlist.sourceUrl = sourceUrl;
            playlist.mediaFolder = mediaFolder;
            playlist.fileGroup = fileGroup;
            playlist.nextItemIndex = nextItemIndex;
            playlist.loop = loop;
            playlist.autoTitle = autoTitle;
            // The items are shared with the expander, not copied; addAll copies the references.
            playlist.items.addAll(items);
            // A list with tracks starts on its first one.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }

        // Stops a running expansion; an open feed download is disconnected.
        public void cancel() {
            // cancelled is set before the disconnect, so when the disconnect makes a read throw,
            // expand already sees the cancel and does not mark the run failed.
            cancelled = true;
            // Read once into a local, because readFeed may clear the field at the same moment.
            HttpURLConnection openConnection = connection;
            if (openConnection != null) {
                openConnection.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return phase == PENDING;
        }

        public boolean isRunning() {
            return phase == RUNNING;
        }

        // Adds one REMOTE_FILE item for each <item> of the RSS 2.0 feed that has an <enclosure url>.
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection feedConnection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before connecting so a cancel during connect or read can reach it.
            connection = feedConnection;
            try {
                // A feed server that does not connect or send within 15 seconds makes the read
                // throw, which fails the expansion.
                feedConnection.setConnectTimeout(15000);
                feedConnection.setReadTimeout(15000);
                if (feedConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + feedConnection.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = feedConnection.getInputStream();
                try {
                    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                    // A null encoding lets the parser take the encoding from the XML declaration
                    // or its default.
                    parser.setInput(in, null);
                    String title = null;
                    String itemDescription = null;
                    String uri = null;
                    // inItem keeps channel-level title and description tags, outside any item, out
                    // of the track fields.
                    boolean inItem = false;
                    int event = parser.getEventType();
                    // cancelled is checked per parser event, so a cancel mid-feed can also stop
                    // without an exception.
                    while ((event != XmlPullParser.END_DOCUMENT) && !cancelled) {
                        if (event == XmlPullParser.START_TAG) {
                            String tag = parser.getName();
                            if ("item".equals(tag)) {
                                // The three fields are cleared at each new item so one item's
                                // values never leak into the next.
                                inItem = true;
                                title = null;
                                itemDescription = null;
                                uri = null;
                            } else if (inItem && "title".equals(tag)) {
                                // nextText reads the element's text and leaves the parser on its
                                // end tag, which the next() call below steps past.
                                title = parser.nextText();
                            } else if (inItem && "description".equals(tag)) {
                                itemDescription = parser.nextText();
                            } else if (inItem && "enclosure".equals(tag)) {
                                uri = parser.getAttributeValue(null, "url");
                            }
                        } else if ((event == XmlPullParser.END_TAG) && "item".equals(parser.getName())) {
                            inItem = false;
                            // An item without an enclosure url adds nothing; a missing title or
                            // description is kept as null.
                            if (uri != null) {
                                items.add(newItem(title, itemDescription, uri, AudioItem.Source.REMOTE_FILE));
                            }
                        }
                        event = parser.next();
                    }
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting so cancel stops seeing this connection once the
                // feed is done.
                connection = null;
                feedConnection.disconnect();
            }
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory. The reader is made with
     * no playlist and gives it back with getPlaylist after load; the writer is made with the
     * playlist to save. Setting state to CANCELLED from another thread stops the I/O.
     */
    public static class PlaylistFileIo {

        public enum CancelMode {
            CANCELLED
        }

        /**
         * phase moves PENDING, RUNNING, DONE as in PlaylistExpander, set by load or save.
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;

        // Epoch ms at which the loaded file was saved
        public long timestamp;
        /**
         * Set from outside; CANCELLED is the only value, and null means not cancelled.
         */
        public volatile CancelMode state;

        // The playlist to save, or the one read by load
        private volatile Playlist playlist;
        private volatile int phase = PENDING;
        private volatile boolean failed;

        public PlaylistFileIo() {
        }

        public PlaylistFileIo(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. It throws FileNotFoundException when there is no such file; a file that
         * is not a saved playlist leaves isFailed() true.
         */
        public void load(Context ctx, String filename) throws IOException {
            phase = RUNNING;
            try {
                // The FileNotFoundException comes from here, after phase is RUNNING, and the
                // finally still sets DONE.
                InputStream in = new FileInputStream(new File(ctx.getFilesDir(), filename));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The cancel flag is checked before each read of up to 8192 bytes.
                    while (!isCancelled() && ((count = in.read(buffer)) != -1)) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // After a cancel nothing is parsed, so a reader's playlist stays null.
                if (isCancelled()) {
                    return;
                }
                try {
                    // Decoded as UTF-8, the same encoding save writes.
                    JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                    // timestamp is assigned before the rest is parsed, so a file that fails later
                    // still leaves it set while playlist stays unset.
                    timestamp = json.getLong("timestamp");
                    playlist = fromJson(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing required key (timestamp, repeatMode, shuffleMode, items or an
                    // item's source) or text that is not JSON ends here.
                    failed = true;
                }
            } finally {
                phase = DONE;
            }
        }

        // Writes the playlist with the current time as its timestamp
        public void save(Context ctx, String filename) throws IOException {
            phase = RUNNING;
            try {
                byte[] text;
                try {
                    // The whole file is built in memory first, so a JSON error stops before the
                    // file is opened and the old file stays as it was.
                    text = toJson(playlist).toString().getBytes("UTF-8");
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                // The only cancel check: once the file is opened the write runs to the end.
                if (isCancelled()) {
                    return;
                }
                // FileOutputStream truncates any existing file of that name.
                OutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), filename));
                try {
                    out.write(text);
                } finally {
                    out.close();
                }
            } finally {
                phase = DONE;
            }
        }

        // The playlist read by load, or null when nothing usable was read
        public Playlist getPlaylist(Context ctx) {
            // A cancel after a successful load also hides the playlist.
            return isCancelled() ? null : playlist;
        }

        public boolean isCancelled() {
            return state == CancelMode.CANCELLED;
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isPending() {
            return phase == PENDING;
        }

        public boolean isRunning() {
            return phase == RUNNING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // The save time, read back by load into timestamp.
            json.put("timestamp", System.currentTimeMillis());
            // JSONObject.put with a null value drops the key, and fromJson's optString fallbacks
            // turn the missing key back into null.
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            // order is not written, so a loaded shuffled list draws a new order on its first move.
            json.put("currentIndex", playlist.currentIndex);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("genre", playlist.genre);
            json.put("category", playlist.category);
            json.put("imageUrl", playlist.imageUrl);
            json.put("version", playlist.version);
            json.put("created", playlist.created);
            json.put("extras", playlist.extras);
            json.put("source", playlist.source);
            json.put("rootPath", playlist.rootPath);
            json.put("sourceUrl", playlist.sourceUrl);
            json.put("mediaFolder", playlist.mediaFolder);
            json.put("fileGroup", playlist.fileGroup);
            json.put("nextItemIndex", playlist.nextItemIndex);
            json.put("loop", playlist.loop);
            json.put("autoTitle", playlist.autoTitle);
            JSONArray array = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("title", item.title);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                itemJson.put("description", item.description);
                itemJson.put("uri", item.uri);
                // Only these seven item fields are stored; any other AudioItem field comes back as
                // in a new AudioItem.
                itemJson.put("source", item.source.name());
                array.put(itemJson);
            }
            json.put("items", array);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            // folder falls back to empty, as in a new Playlist; the other text fields fall back to
            // null.
            playlist.folder = json.optString("folder", "");
            // valueOf needs the exact enum name written by toJson, e.g. ALL_TRACKS.
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.genre = json.optString("genre", null);
            playlist.category = json.optString("category", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.version = json.optString("version", null);
            playlist.created = json.optString("created", null);
            playlist.extras = json.optString("extras", null);
            playlist.source = json.optString("source", null);
            playlist.rootPath = json.optString("rootPath", null);
            playlist.sourceUrl = json.optString("sourceUrl", null);
            playlist.mediaFolder = json.optString("mediaFolder", null);
            playlist.fileGroup = json.optString("fileGroup", null);
            // Missing numbers and flags read as 0 and false.
            playlist.nextItemIndex = json.optInt("nextItemIndex");
            playlist.loop = json.optBoolean("loop");
            playlist.autoTitle = json.optBoolean("autoTitle");
            JSONArray array = json.getJSONArray("items");
            for (int index = 0; index < array.length(); index++) {
                JSONObject itemJson = array.getJSONObject(index);
                AudioItem item = newItem(itemJson.optString("title", null), itemJson.optString("description", null),
                        itemJson.optString("uri", null), AudioItem.Source.valueOf(itemJson.getString("source")));
                item.artist = itemJson.optString("artist", null);
                item.album = itemJson.optString("album", null);
                item.year = itemJson.optString("year", null);
                playlist.items.add(item);
            }
            int current = json.optInt("currentIndex", -1);
            // Read after the items so it can be checked against their count: a saved 5 with 3
            // items becomes -1, and the next move starts at the first track.
            playlist.currentIndex = playlist.isValidIndex(current) ? current : -1;
            return playlist;
        }
    }
}
