/*
 * Holds a playlist's tracks and the current position, and works out the next or previous track
 * from the shuffle mode and repeat setting. Playlists come from Builder (given items), from
 * PlaylistExpander (resource arrays, with each M3U list fetched and inlined) or from PlaylistStore
 * reading back JSON it wrote, which the public constructor then copies. In SHUFFLE mode, previous
 * and next walk shuffleOrder, a permutation of indexes rebuilt whenever its length stops matching
 * the item count; otherwise they walk 0..n-1. The store and the expander expose volatile states,
 * so another thread can cancel a running load or build.
 */
package com.sellemex.musik90;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of audio tracks with its play order, current track, shuffle and repeat modes.
 */
public class Playlist {

    public enum Mode { SEQUENTIAL, SHUFFLE }

    public enum Repeat { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for the next track; AUTOMATIC: a track has ended. */
    public enum Advance { MANUAL, AUTOMATIC }

    public enum ExpandType { AUTOMATIC, NONE }

    public String name, id, title, artist, year, genre, comment, folder;
    public ExpandType expandType;
    public Mode mode = Mode.SEQUENTIAL;
    public Repeat repeatMode = Repeat.OFF;
    /** Index of the current track, -1 when none. */
    public int position = -1;
    public long timestamp;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of 0..size()-1 used in SHUFFLE mode; null until the first shuffle, or when the
     * stored file had none.
     */
    public List<Integer> shuffleOrder;
    /**
     * Neither saved by the store nor copied by the public constructor, so a loaded playlist starts
     * Stopped.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * Private, so outside code gets playlists only from Builder, PlaylistExpander, the store or
     * the copying constructor.
     */
    private Playlist() {
    }

    /** The playlist the store has loaded. */
    public Playlist(PlaylistStore store, Context context) {
        // The store must already hold a playlist, either from a successful load or from the
        // constructor that takes one. items and shuffleOrder are shared with it, not copied, so
        // changes to either list show in both.
        Playlist p = store.playlist;
        name = p.name;
        id = p.id;
        title = p.title;
        artist = p.artist;
        year = p.year;
        genre = p.genre;
        comment = p.comment;
        folder = p.folder;
        expandType = p.expandType;
        mode = p.mode;
        repeatMode = p.repeatMode;
        position = p.position;
        timestamp = p.timestamp;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
    }

    /** Fields are compared with equals; nothing to prepare. */
    public static void prepareComparison() {
    }

    /** True when the track types hold an M3U list, which has to be fetched and expanded. */
    public static boolean isExpandable(Context context) {
        String[] types = context.getResources().getStringArray(R.array.Audio201110_track_types);
        return Arrays.asList(types).contains(AudioItem.Type.M3U.name());
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    /** True for the same playlist (same non-null id). */
    public boolean matches(Playlist other) {
        // A null id never matches, not even the same object.
        return other != null && id != null && id.equals(other.id);
    }

    /** Fills shuffleOrder with a random order of all indexes. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // Uses Collections.shuffle's default random source, so each call gives a fresh order.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public void setCurrentIndex(int index) {
        // Other out-of-range indexes are ignored and position keeps its value.
        if (index == -1 || isValidIndex(index)) {
            position = index;
        }
    }

    public int getCurrentIndex() {
        return position;
    }

    public AudioItem getCurrentItem() {
        return getItem(position);
    }

    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.hasLocation();
    }

    public String getLocation(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.location;
    }

    /** Indexes in playing order: the shuffle order in SHUFFLE mode, else 0..n-1. */
    private List<Integer> playingOrder() {
        if (mode == Mode.SHUFFLE) {
            // Rebuilt when missing or when the item count has changed, for example a 3-entry order
            // after a fourth track was added; the stored list itself is returned.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Any other mode, including null from a file without "mode", walks in index order.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /** Moves back in playing order, wrapping round. */
    public boolean previous() {
        List<Integer> order = playingOrder();
        int n = order.size();
        if (n == 0) {
            return false;
        }
        // indexOf gives -1 when position is -1 or not in the order, and then playback jumps to the
        // last entry. Example: order [2,0,1] with position 2 gives at = 0, so it wraps to 1.
        int at = order.indexOf(position);
        position = order.get(at <= 0 ? n - 1 : at - 1);
        return true;
    }

    /**
     * Moves forward in playing order. MANUAL always moves and wraps; AUTOMATIC obeys repeatMode:
     * ONE_TRACK stays, ALL_TRACKS wraps, OFF stops (false, index unchanged) at the last track.
     */
    public boolean next(Advance advance) {
        List<Integer> order = playingOrder();
        int n = order.size();
        if (n == 0) {
            return false;
        }
        int at = order.indexOf(position);
        // With no current track, or one missing from the order, any advance starts at the order's
        // first entry.
        if (at < 0) {
            position = order.get(0);
            return true;
        }
        if (advance == Advance.AUTOMATIC) {
            // Stays on the same track; a null repeatMode falls through to the OFF rule below.
            if (repeatMode == Repeat.ONE_TRACK) {
                return true;
            }
            // Example: with n = 3, at = 2 and OFF, it returns false and position is unchanged.
            if (repeatMode != Repeat.ALL_TRACKS && at == n - 1) {
                return false;
            }
        }
        // Example: order [2,0,1], at = 2 and MANUAL give (2+1) % 3 = 0, so position becomes 2.
        position = order.get((at + 1) % n);
        return true;
    }

    /** Makes a playlist from given items (the way onCreate builds one from the resources). */
    public static class Builder {
        public enum State { LOADING, CANCELLED, LOADED }

        public String id, ownerClassName;
        public ExpandType expandType;
        public Mode defaultShuffle;
        public Repeat defaultRepeat;
        public volatile State loadState;
        public List<AudioItem> items;
        public long timestamp;

        public Builder(Context context) {
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.name = ownerClassName;
            p.id = id;
            p.expandType = expandType;
            // Null defaults keep SEQUENTIAL and OFF, null items keep the new empty list, and
            // position stays -1.
            if (defaultShuffle != null) {
                p.mode = defaultShuffle;
            }
            if (defaultRepeat != null) {
                p.repeatMode = defaultRepeat;
            }
            if (items != null) {
                p.items = items;
            }
            p.timestamp = timestamp;
            return p;
        }
    }

    /** Saves a playlist as JSON text and loads it back. */
    public static class PlaylistStore {
        public enum StoreState { LOADING, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile because another thread may set CANCELLED while load runs, and load checks it
         * between chunks.
         */
        public volatile StoreState state;
        public long savedAt;
        private Playlist playlist;
        private String error;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean hasError() {
            return error != null;
        }

        /** Writes the playlist and the save time as UTF-8 JSON text. */
        public void write(DataOutputStream out) throws IOException {
            // A store cancelled beforehand throws and writes nothing.
            if (state == StoreState.CANCELLED) {
                throw new IOException("Save cancelled");
            }
            // Stamped before serialising, so savedAt changes even if the write then fails.
            savedAt = System.currentTimeMillis();
            try {
                // org.json drops a key put with a null value, so null fields and a null
                // shuffleOrder are absent from the text; str and optJSONArray read them back as
                // null.
                out.write(toJson(playlist).put("savedAt", savedAt).toString()
                        .getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Reads the file written by write. A missing file throws FileNotFoundException and bad
         * content an IOException (the manager's ERROR_LOADING); a cancel sets the error (hasError).
         */
        public void load(Context context, String filename) throws IOException {
            state = StoreState.LOADING;
            error = null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Opens a file in the app's private storage; a missing one throws
            // FileNotFoundException, which is an IOException.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                // Stops early once another thread sets CANCELLED.
                while (state != StoreState.CANCELLED && (n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // A missing file and a read error both mark FAILED before the exception is
                // rethrown.
                state = StoreState.FAILED;
                throw e;
            }
            // A cancel keeps the previously held playlist, sets only error and returns normally
            // with state CANCELLED.
            if (state == StoreState.CANCELLED) {
                error = "Load cancelled";
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                playlist = fromJson(json);
                // savedAt, position, timestamp and items are required; a missing one throws
                // JSONException, reported as a bad file.
                savedAt = json.getLong("savedAt");
                state = StoreState.SAVED;
            } catch (JSONException | IllegalArgumentException e) {
                state = StoreState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (int i = 0; i < p.size(); i++) {
                AudioItem item = p.items.get(i);
                items.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year)
                        .put("location", item.location).put("description", item.description)
                        .put("type", name(item.type)));
            }
            return new JSONObject().put("name", p.name).put("id", p.id).put("title", p.title)
                    .put("artist", p.artist).put("year", p.year).put("genre", p.genre)
                    .put("comment", p.comment).put("folder", p.folder)
                    .put("expandType", name(p.expandType)).put("mode", name(p.mode))
                    .put("repeatMode", name(p.repeatMode)).put("position", p.position)
                    .put("timestamp", p.timestamp).put("items", items)
                    .put("shuffleOrder", p.shuffleOrder == null ? null
                            : new JSONArray(p.shuffleOrder));
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            p.name = str(o, "name");
            p.id = str(o, "id");
            p.title = str(o, "title");
            p.artist = str(o, "artist");
            p.year = str(o, "year");
            p.genre = str(o, "genre");
            p.comment = str(o, "comment");
            p.folder = str(o, "folder");
            // A missing key yields null here, replacing the class defaults, so a file without
            // "mode" leaves mode null.
            p.expandType = value(ExpandType.class, str(o, "expandType"));
            p.mode = value(Mode.class, str(o, "mode"));
            p.repeatMode = value(Repeat.class, str(o, "repeatMode"));
            p.position = o.getInt("position");
            p.timestamp = o.getLong("timestamp");
            JSONArray items = o.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject j = items.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.title = str(j, "title");
                item.artist = str(j, "artist");
                item.album = str(j, "album");
                item.year = str(j, "year");
                item.location = str(j, "location");
                item.description = str(j, "description");
                item.type = value(AudioItem.Type.class, str(j, "type"));
                // items is the empty list created by the private constructor.
                p.items.add(item);
            }
            // Absent when it was saved as null; shuffleOrder then stays null and playingOrder
            // builds one when needed.
            JSONArray order = o.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            return p;
        }

        private static String name(Enum<?> e) {
            return e == null ? null : e.name();
        }

        private static String str(JSONObject o, String key) {
            // isNull is true for both a missing key and JSON null; otherwise optString turns
            // numbers into text, so a year stored as 1990 reads back as "1990".
            return o.isNull(key) ? null : o.optString(key);
        }

        private static <E extends Enum<E>> E value(Class<E> type, String name) {
            // Throws IllegalArgumentException for a name outside the enum, which load turns into
            // an IOException.
            return name == null ? null : Enum.valueOf(type, name);
        }
    }

    /**
     * Makes the playlist from the resource track arrays, replacing each M3U entry by the tracks
     * it lists. An M3U list that cannot be fetched is left out.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        public String artist, year, genre, comment;
        public volatile ExpanderState state = ExpanderState.PENDING;
        private final String id, title;
        /**
         * Set by cancel from another thread and polled by build between entries.
         */
        private volatile boolean cancelled;
        private String[] files, titles, descriptions, types;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            cancelled = true;
            // A finished build keeps DONE, so state tells a completed result from a cancelled one.
            if (state != ExpanderState.DONE) {
                state = ExpanderState.CANCELLED;
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The expanded playlist; null when cancelled or the arrays do not match. */
        public Playlist build() {
            state = ExpanderState.RUNNING;
            // The four arrays are parallel: entry i of each describes one track.
            if (files == null || titles == null || descriptions == null || types == null
                    || files.length != titles.length || files.length != descriptions.length
                    || files.length != types.length) {
                // A mismatch returns null with state DONE, whereas a cancel returns null with
                // CANCELLED.
                state = ExpanderState.DONE;
                return null;
            }
            Playlist p = new Playlist();
            p.id = id;
            p.title = title;
            p.artist = artist;
            p.year = year;
            p.genre = genre;
            p.comment = comment;
            p.expandType = ExpandType.AUTOMATIC;
            for (int i = 0; i < files.length; i++) {
                // Checked only between entries; an M3U fetch under way runs until it ends or times
                // out.
                if (cancelled) {
                    state = ExpanderState.CANCELLED;
                    return null;
                }
                // An unknown type name throws IllegalArgumentException out of build.
                AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                if (type == AudioItem.Type.M3U) {
                    try {
                        // The M3U entry's own title is not used, but its description goes to every
                        // track it lists.
                        p.items.addAll(fetchM3u(files[i], descriptions[i]));
                    } catch (IOException e) {
                        // Left out: the list cannot be fetched.
                    }
                } else {
                    AudioItem.Builder b = new AudioItem.Builder();
                    b.location = files[i];
                    b.title = titles[i];
                    b.description = descriptions[i];
                    b.type = type;
                    p.items.add(b.build());
                }
            }
            // Catches a cancel that arrived while the last entry was processed.
            if (cancelled) {
                state = ExpanderState.CANCELLED;
                return null;
            }
            p.timestamp = System.currentTimeMillis();
            state = ExpanderState.DONE;
            return p;
        }

        /** The REMOTE tracks an M3U list names, titled by #EXTINF or else by file name. */
        private static List<AudioItem> fetchM3u(String location, String description)
                throws IOException {
            URL url = new URL(location);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            List<AudioItem> result = new ArrayList<>();
            try {
                // A non-200 reply throws, and build then leaves out the whole list.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + location);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.UTF_8));
                String line;
                String extTitle = null;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:215,Some Title" gives "Some Title"; without a comma, the next
                        // track falls back to its file name.
                        extTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        AudioItem.Builder b = new AudioItem.Builder();
                        b.location = new URL(url, line).toString();
                        // The text after the last '/', such as "b.mp3"; it is empty when the
                        // location ends with '/', which the title check then replaces only if an
                        // #EXTINF title exists.
                        String file = b.location.substring(b.location.lastIndexOf('/') + 1);
                        b.title = extTitle != null && extTitle.length() > 0 ? extTitle : file;
                        b.description = description;
                        b.type = AudioItem.Type.REMOTE;
                        result.add(b.build());
                        // An #EXTINF title applies only to the entry right after it.
                        extTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return result;
        }
    }
}
