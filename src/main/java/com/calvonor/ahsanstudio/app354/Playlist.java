/*
 * Playlist keeps its own copy of the AudioItems, an order array that starts as 0..n-1 and is
 * shuffled in place, and a currentIndex cursor moved by next and previous. PlaylistBuilder
 * collects tracks from resource arrays, fetching and parsing remote .m3u and .pls entries into
 * their own items, and builds a Playlist with its cursor set. PlaylistLoader writes a Playlist as
 * JSON with a timestamp and reads it back into a PlaylistBuilder. The builder and the loader each
 * keep a state that a cancel moves to CANCELLED, after which their later steps return early.
 */
package com.calvonor.ahsanstudio.app354;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * An ordered list of AudioItems with a cursor, a play order (a permutation of the indices that
 * shuffle reorders), the shuffle and repeat modes and the player state of the list. Items and
 * indices keep resource order; only next and previous follow the play order, in SHUFFLE mode.
 */
public class Playlist {

    /**
     * Only SHUFFLE changes the order that next and previous follow.
     */
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    /**
     * Only ALL_TRACKS is tested by next and previous, for wrapping at the ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /**
     * One Random is shared by every playlist's shuffle.
     */
    private static final Random random = new Random();

    /** The owner, the activity class name. */
    public String id;
    public String title;
    /** Assets sub-folder of the ASSET tracks; empty means the assets root. */
    public String folder;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * toJson does not write this field, so a reloaded playlist starts with the Stopped default.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public String description;
    public String author;
    public String artwork;
    public String sourceUrl;
    PlaylistSource source;

    /**
     * A copy of the list passed in, so changes to the caller's list do not reach the playlist.
     */
    private final List<AudioItem> items;
    /**
     * Always a permutation of 0..size-1. Its length is fixed at construction, and shuffle only
     * swaps entries.
     */
    private final int[] order;
    /**
     * -1 means no current item; build sets a valid index whenever the playlist is not empty.
     */
    private int currentIndex = -1;
    /**
     * Tells playOrder whether the order has been shuffled yet; set by the first shuffle and never
     * cleared.
     */
    private boolean shuffled;

    Playlist(List<AudioItem> items) {
        this.items = new ArrayList<AudioItem>(items);
        order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public int size() {
        return items.size();
    }

    /** Returns null for an invalid index. */
    public AudioItem getItem(int index) {
        // Example: in a 3-item playlist, getItem(3) and getItem(-1) both return null.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index is ignored and the cursor keeps its value, so this method cannot set the
     * cursor back to -1.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test makes isCurrentIndex(-1) false even when no item is current.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        // Uses AudioItem.equals through List.indexOf and returns -1 when the item is absent.
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        // Returns the first item whose url is exactly equal, case included; a null url gives -1.
        if (url != null) {
            for (int i = 0; i < items.size(); i++) {
                if (url.equals(items.get(i).url)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Same logical playlist: same owner and title. */
    public boolean matches(Playlist other) {
        // TextUtils.equals counts two null ids or titles as equal.
        return other != null && (other == this || (TextUtils.equals(id, other.id) && TextUtils.equals(title, other.title)));
    }

    /** matches, and the same items in the same order. */
    public boolean contentEquals(Playlist other) {
        // Sizes are compared first, so the loop below can index other.items safely.
        if (!matches(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the stored order arrays, even in SEQUENTIAL mode. Two playlists that were never
        // shuffled both hold the identity order and match.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Called before contentEquals; there is nothing to prepare. */
    public static void prepareComparison() {
    }

    /**
     * Fisher-Yates: for each i from the last index down to 1, entry i is swapped with a random j
     * in 0..i. Each call reshuffles the current order again.
     */
    public void shuffle() {
        shuffled = true;
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    /**
     * Moves the cursor to the next entry of the play order. Past the end it wraps to the first
     * only for ALL_TRACKS, otherwise it stays.
     */
    public void next(AdvanceReason reason) {
        // Example in SEQUENTIAL mode with 3 items and the cursor at 2: OFF and ONE_TRACK leave it
        // at 2, while ALL_TRACKS wraps it to 0. A cursor of -1 goes to the first entry of the play
        // order.
        int[] order = playOrder();
        if (order.length == 0) {
            return;
        }
        // The play order is searched for the cursor, so the step is taken in play order, not index
        // order.
        int position = orderPosition(order);
        if (position == -1) {
            currentIndex = order[0];
        } else if (position + 1 < order.length) {
            currentIndex = order[position + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
        }
    }

    /**
     * Mirrors next: moves one entry back in the play order. At the first entry it wraps to the
     * last only for ALL_TRACKS, and a cursor of -1 goes to the first entry.
     */
    public void previous() {
        int[] order = playOrder();
        if (order.length == 0) {
            return;
        }
        int position = orderPosition(order);
        if (position == -1) {
            currentIndex = order[0];
        } else if (position > 0) {
            currentIndex = order[position - 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[order.length - 1];
        }
    }

    /** The shuffled order in SHUFFLE mode, shuffled on first use if it never was; index order otherwise. */
    private int[] playOrder() {
        // The first SHUFFLE use shuffles once. Later calls reuse the same order until shuffle is
        // called again.
        if (playlistMode == PlaylistMode.SHUFFLE) {
            if (!shuffled) {
                shuffle();
            }
            return order;
        }
        // A fresh identity array is built for SEQUENTIAL, so the stored shuffled order is kept for
        // a later switch back to SHUFFLE.
        int[] sequential = new int[order.length];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    private int orderPosition(int[] order) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True if some track is a remote .m3u or .pls playlist, which only the PlaylistManager's
     * expand resolves into its entries.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        // A missing resource array makes the answer false instead of throwing.
        String[] types;
        String[] files;
        try {
            types = context.getResources().getStringArray(typesArrayId);
            files = context.getResources().getStringArray(filesArrayId);
        } catch (Resources.NotFoundException e) {
            return false;
        }
        for (int i = 0; i < files.length; i++) {
            // The types array may be shorter than the files array; a missing type is passed to
            // parse as null.
            if (needsExpansion(AudioItem.TrackType.parse(i < types.length ? types[i] : null, files[i]), files[i])) {
                return true;
            }
        }
        return false;
    }

    static boolean needsExpansion(AudioItem.TrackType type, String url) {
        // ASSET tracks and non-http URLs are never expanded, whatever their extension.
        if (type == AudioItem.TrackType.ASSET || !AudioItem.isHttpUrl(url)) {
            return false;
        }
        String path = url.toLowerCase(Locale.US);
        int end = path.indexOf('?');
        if (end != -1) {
            path = path.substring(0, end);
        }
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    /**
     * Collects tracks and builds a Playlist. addTracks may fetch remote playlists, so it runs on
     * the PlaylistManager's worker thread there; cancel may be called from any thread.
     */
    public static class PlaylistBuilder {
        /**
         * PENDING between calls, RUNNING inside addTracks or build, DONE after a build. Once set,
         * CANCELLED is never left.
         */
        private enum BuildState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Used for both the connect and read timeouts of each playlist fetch.
         */
        private static final int TIMEOUT_MILLIS = 15000;
        /**
         * Reading stops once at least this much is held. The last 4 KB read can pass the limit by
         * less than one buffer.
         */
        private static final int MAX_PLAYLIST_BYTES = 64 * 1024;

        public String id;
        public String name;
        public PlaylistSource source;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String artwork;
        public String sourceUrl;
        /**
         * The folder that build copies into the Playlist; a loaded playlist may override it.
         */
        String folder = "audio";
        int currentIndex = -1;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private Context context;
        private BuildState state = BuildState.PENDING;

        public PlaylistBuilder(Context context) {
            // Only the application context is kept, so the builder does not hold on to an
            // activity.
            this.context = context.getApplicationContext();
        }

        /**
         * This constructor leaves context null, so fromResources then needs a non-null Context
         * argument.
         */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four arrays are matched by index. The files array sets the number of tracks, and
         * shorter arrays are padded in addTracks.
         */
        public PlaylistBuilder fromResources(Context c, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = (c != null ? c : context).getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        /**
         * Adds one item per file. A remote .m3u or .pls entry is fetched and replaced by its
         * entries; if that fails or yields nothing, the entry itself is added.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled builder adds nothing. Calls that are not cancelled add to the same item
            // list, so repeated calls accumulate tracks.
            if (!enter(BuildState.RUNNING)) {
                return this;
            }
            // Cancel is checked before each file and again after each fetch. A cancel during a
            // slow fetch therefore takes effect only once that fetch returns.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                // A missing title or description becomes the empty string.
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                AudioItem.TrackType type = AudioItem.TrackType.parse(i < types.length ? types[i] : null, files[i]);
                List<String[]> entries = null;
                if (needsExpansion(type, files[i])) {
                    entries = fetchEntries(files[i]);
                    if (isCancelled()) {
                        return this;
                    }
                }
                if (entries == null || entries.isEmpty()) {
                    items.add(new AudioItem(files[i], title, description, type));
                } else {
                    for (String[] entry : entries) {
                        // Expanded entries keep the original entry's description and type. Each
                        // uses its own title when the playlist gives one, and the resource title
                        // otherwise.
                        items.add(new AudioItem(entry[0], entry[1] != null ? entry[1] : title, description, type));
                    }
                }
            }
            // Returns to PENDING unless a cancel came in meanwhile; in that case enter fails and
            // the state stays CANCELLED.
            enter(BuildState.PENDING);
            return this;
        }

        /** Returns null if cancelled. */
        public Playlist build() {
            if (!enter(BuildState.RUNNING)) {
                return null;
            }
            // The constructor copies the items, so later addTracks calls do not change a playlist
            // that was already built.
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.title = name;
            playlist.folder = folder;
            playlist.source = source;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.sourceUrl = sourceUrl;
            // Shuffling here marks the order as shuffled, so playOrder does not shuffle it a
            // second time.
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            if (playlist.size() > 0) {
                // A valid saved index is kept. Otherwise the cursor goes to the first entry of the
                // order: index 0 in SEQUENTIAL mode, a random item after a shuffle.
                playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : playlist.order[0];
            }
            // A cancel that arrives during the build discards the finished playlist and returns
            // null.
            return enter(BuildState.DONE) ? playlist : null;
        }

        /**
         * Synchronized so that a cancel from another thread is seen by the next state check on the
         * worker thread.
         */
        public synchronized void cancel() {
            state = BuildState.CANCELLED;
        }

        public synchronized boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        public synchronized boolean isPending() {
            return state == BuildState.PENDING;
        }

        public synchronized boolean isRunning() {
            return state == BuildState.RUNNING;
        }

        /** Moves to the next state unless cancelled. */
        private synchronized boolean enter(BuildState next) {
            // Every transition except cancel passes here, so a cancelled builder never leaves
            // CANCELLED.
            if (state == BuildState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /** Returns {url, title or null} per entry, or null when the fetch fails. */
        private static List<String[]> fetchEntries(String playlistUrl) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(playlistUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // Any status other than 200 gives null, so addTracks adds the playlist URL itself
                // as a track.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while (bytes.size() < MAX_PLAYLIST_BYTES && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                in.close();
                // The text is decoded as UTF-8. PLS parsing is chosen by the path's extension,
                // which getPath gives without the query.
                return parseEntries(url, bytes.toString("UTF-8"), url.getPath().toLowerCase(Locale.US).endsWith(".pls"));
            } catch (IOException e) {
                e.printStackTrace();
                // A network or read failure also yields null and the same fallback to the
                // unexpanded entry.
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /** PLS: FileN=url and TitleN=title. M3U: url lines, #EXTINF:length,title before them. */
        private static List<String[]> parseEntries(URL base, String text, boolean pls) {
            // M3U entries are collected in file order. PLS entries are collected in a TreeMap by
            // their number, so they come out in numeric order whatever the order of their lines.
            List<String[]> entries = new ArrayList<String[]>();
            TreeMap<Integer, String[]> plsEntries = new TreeMap<Integer, String[]>();
            String title = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                String lower = line.toLowerCase(Locale.US);
                if (pls) {
                    int equals = line.indexOf('=');
                    int key = lower.startsWith("file") ? 4 : lower.startsWith("title") ? 5 : -1;
                    if (key == -1 || equals == -1) {
                        continue;
                    }
                    int number;
                    try {
                        // A key without a valid number after the prefix, such as "FileX=...", is
                        // skipped.
                        number = Integer.parseInt(line.substring(key, equals).trim());
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    String[] entry = plsEntries.get(number);
                    if (entry == null) {
                        entry = new String[2];
                        plsEntries.put(number, entry);
                    }
                    // The first element holds the URL from a FileN line, the second the title from
                    // a TitleN line; a later line with the same key overwrites the earlier value.
                    entry[key == 4 ? 0 : 1] = line.substring(equals + 1).trim();
                } else if (lower.startsWith("#extinf:")) {
                    int comma = line.indexOf(',');
                    // "#EXTINF:215,Artist - Song" gives the title "Artist - Song" for the next URL
                    // line only. An #EXTINF line without a comma clears the title.
                    title = comma != -1 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    entries.add(new String[]{line, title});
                    title = null;
                }
            }
            // Only one of the two collections has entries for a given format, so this appends the
            // PLS entries in number order.
            entries.addAll(plsEntries.values());
            List<String[]> resolved = new ArrayList<String[]>();
            for (String[] entry : entries) {
                // A PLS title with no matching File line has no URL and is dropped here.
                if (!TextUtils.isEmpty(entry[0])) {
                    try {
                        resolved.add(new String[]{new URL(base, entry[0]).toString(), TextUtils.isEmpty(entry[1]) ? null : entry[1]});
                    } catch (IOException e) {
                        // skips an entry that is no URL
                    }
                }
            }
            return resolved;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app-private files, with the time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoadMode { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a state written on one thread is seen by a thread polling it.
         */
        public volatile LoadMode state = LoadMode.PENDING;
        /** When the file was saved, in ms since the epoch; 0 if unknown. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject loaded;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Bad JSON leaves the loader FAILED and returns normally; a read error leaves it FAILED
         * and is thrown. A cancel returns early, leaving it CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader that is already cancelled returns without opening the file.
            if (!enter(LoadMode.LOADING)) {
                return;
            }
            Reader reader = null;
            try {
                reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    // Cancel is checked after each 4 KB read. The early return leaves loaded
                    // unchanged, and the finally still closes the reader.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
                JSONObject root = new JSONObject(text.toString());
                // A missing timestamp reads as 0. A missing "playlist" object throws JSONException
                // and ends in FAILED.
                timestamp = root.optLong("timestamp", 0L);
                loaded = root.getJSONObject("playlist");
                enter(LoadMode.DONE);
            } catch (JSONException e) {
                e.printStackTrace();
                enter(LoadMode.FAILED);
            } catch (IOException e) {
                enter(LoadMode.FAILED);
                // A missing file also arrives here, as openFileInput throws an IOException, and
                // the reader is still null for the finally.
                throw e;
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Save sets its states directly instead of through enter, so it runs and overwrites
            // the state even after a cancel.
            state = LoadMode.SAVING;
            OutputStream out = null;
            try {
                // The timestamp is taken before writing and stays in the field even if the write
                // fails.
                timestamp = System.currentTimeMillis();
                JSONObject root = new JSONObject();
                root.put("timestamp", timestamp);
                root.put("playlist", toJson(playlist));
                // MODE_PRIVATE replaces any earlier content of the file.
                out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                out.write(root.toString().getBytes("UTF-8"));
                out.close();
                // out is nulled after a successful close so the finally does not close it again;
                // if the write throws, the finally closes it.
                out = null;
                state = LoadMode.DONE;
            } catch (JSONException e) {
                state = LoadMode.FAILED;
                // The JSONException is wrapped in an IOException that carries only its message.
                throw new IOException(e.getMessage());
            } catch (IOException e) {
                state = LoadMode.FAILED;
                throw e;
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }

        /** Returns null if nothing was loaded. */
        public Playlist createPlaylist(Context context) {
            if (loaded == null) {
                return null;
            }
            // Items are put into the builder's list directly rather than through addTracks, so
            // saved entries are never fetched or expanded again.
            PlaylistBuilder builder = new PlaylistBuilder(context);
            builder.id = getString(loaded, "id");
            builder.name = getString(loaded, "title");
            // An absent or null folder keeps the builder's "audio" default. toJson leaves the key
            // out when the folder is null, since JSONObject.put with a null value removes the key.
            if (!loaded.isNull("folder")) {
                builder.folder = loaded.optString("folder");
            }
            // getEnum turns a missing or unknown name into the default given here.
            builder.source = getEnum(PlaylistSource.class, getString(loaded, "source"), null);
            builder.playlistMode = getEnum(PlaylistMode.class, getString(loaded, "playlistMode"), PlaylistMode.SEQUENTIAL);
            builder.repeatMode = getEnum(RepeatMode.class, getString(loaded, "repeatMode"), RepeatMode.OFF);
            // A missing index gives -1, and build then puts the cursor on the first entry of the
            // order.
            builder.currentIndex = loaded.optInt("currentIndex", -1);
            builder.description = getString(loaded, "description");
            builder.author = getString(loaded, "author");
            builder.artwork = getString(loaded, "artwork");
            builder.sourceUrl = getString(loaded, "sourceUrl");
            JSONArray items = loaded.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject json = items.optJSONObject(i);
                if (json != null) {
                    String url = getString(json, "url");
                    AudioItem item = new AudioItem(url, getString(json, "title"), getString(json, "description"),
                            AudioItem.TrackType.parse(getString(json, "trackType"), url));
                    item.artist = getString(json, "artist");
                    item.album = getString(json, "album");
                    item.year = getString(json, "year");
                    builder.items.add(item);
                }
            }
            // The builder is new and pending, so build applies the usual shuffle and cursor rules
            // to the restored playlist.
            return builder.build();
        }

        public boolean isCancelled() {
            return state == LoadMode.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadMode.FAILED;
        }

        public boolean isPending() {
            return state == LoadMode.PENDING;
        }

        public boolean isRunning() {
            return state == LoadMode.LOADING || state == LoadMode.SAVING;
        }

        /** Moves to the next mode unless cancelled. */
        private boolean enter(LoadMode next) {
            if (state == LoadMode.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * Neither the play order nor the playback state is written. A SHUFFLE playlist therefore
         * gets a fresh random order when it is rebuilt.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            // A null enum is written as null, which JSONObject.put treats as removing the key;
            // reading then falls back to the defaults.
            json.put("source", playlist.source != null ? playlist.source.name() : null);
            json.put("playlistMode", playlist.playlistMode != null ? playlist.playlistMode.name() : null);
            json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
            json.put("currentIndex", playlist.currentIndex);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("artwork", playlist.artwork);
            json.put("sourceUrl", playlist.sourceUrl);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("url", item.url);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                // trackType must not be null here, or name() throws before the file is written.
                itemJson.put("trackType", item.trackType.name());
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        /** Null for a missing key or a JSON null. */
        private static String getString(JSONObject json, String key) {
            // isNull is true both for a missing key and for a JSON null. Any other value goes
            // through optString and comes back as text.
            return json.isNull(key) ? null : json.optString(key);
        }

        private static <T extends Enum<T>> T getEnum(Class<T> type, String name, T fallback) {
            try {
                // A null name gives the fallback directly. An unknown name, such as "REPEAT" for
                // RepeatMode, throws IllegalArgumentException and also gives the fallback.
                return name != null ? Enum.valueOf(type, name) : fallback;
            } catch (IllegalArgumentException e) {
                return fallback;
            }
        }
    }
}
