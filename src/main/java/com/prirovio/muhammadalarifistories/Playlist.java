package com.prirovio.muhammadalarifistories;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * The tracks of one screen, with a cursor on the current one, the order used while shuffling and
 * the repeat and shuffle modes. Asset items open as folder + '/' + uri.
 */
public class Playlist {
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum AdvanceReason {MANUAL, END_OF_TRACK}

    public enum PlaylistCreationMode {AUTOMATIC}

    private static final Random RANDOM = new Random();

    String id;
    String name;
    String tag;
    String folder;
    String baseFolder;
    PlaylistCreationMode mode;
    PlaylistBuilder.ExpanderState expanderState;
    List<AudioItem> items = new ArrayList<>();
    List<Integer> shuffleOrder = new ArrayList<>();
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    int currentIndex;
    int position;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private Playlist() {
    }

    /**
     * Rebuilds the playlist the store has loaded. The context is not needed for that.
     */
    public Playlist(PlaylistStore store, Context context) {
        Playlist loaded = store.playlist;
        if (loaded == null) {
            throw new IllegalStateException("The store has not loaded a playlist");
        }
        id = loaded.id;
        name = loaded.name;
        tag = loaded.tag;
        folder = loaded.folder;
        baseFolder = loaded.baseFolder;
        mode = loaded.mode;
        expanderState = loaded.expanderState;
        items = new ArrayList<>(loaded.items);
        shuffleOrder = new ArrayList<>(loaded.shuffleOrder);
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        currentIndex = loaded.currentIndex;
        position = loaded.position;
        checkState();
    }

    /**
     * Reads the setting that says whether playlists are expanded by the manager.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Checks the playlist the manager holds: a shuffle order that is not a permutation of its items
     * is made again, and a current index out of range goes back to the first track. Returns whether
     * it was valid as found.
     */
    public static boolean validateState() {
        Playlist loaded = Audio303384_PlaylistManager.getLoadedPlaylist();
        return (loaded == null) || loaded.checkState();
    }

    public int getCount() {
        return (items == null) ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < getCount());
    }

    /**
     * Null when the index is out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item == null) ? null : item.uri;
    }

    /**
     * -1 when there is no current track.
     */
    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /**
     * An index out of range leaves the current track as it was.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == getCurrentIndex());
    }

    /**
     * Moves to the next track, in shuffle order while shuffling. A manual step wraps round. At the
     * end of a track ONE_TRACK stays on it, ALL_TRACKS wraps round and OFF stops after the last,
     * returning false with the index unchanged. Returns true when a track is current afterwards.
     */
    public boolean next(AdvanceReason reason) {
        int count = getCount();
        int current = getCurrentIndex();
        int step;

        if (count == 0) {
            return false;
        }
        if (current == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        if ((reason == AdvanceReason.END_OF_TRACK) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return true;
        }
        step = stepOf(current) + 1;
        if (step >= count) {
            if ((reason == AdvanceReason.END_OF_TRACK) && (repeatMode != RepeatMode.ALL_TRACKS)) {
                return false;
            }
            step = 0;
        }
        currentIndex = indexAt(step);
        return true;
    }

    /**
     * Moves to the previous track, in shuffle order while shuffling, wrapping round from the first
     * to the last. Returns true when a track is current afterwards.
     */
    public boolean previous() {
        int count = getCount();
        int current = getCurrentIndex();
        int step;

        if (count == 0) {
            return false;
        }
        step = (current == -1) ? 0 : stepOf(current) - 1;
        if (step < 0) {
            step = count - 1;
        }
        currentIndex = indexAt(step);
        return true;
    }

    /**
     * Makes a new random shuffle order, a permutation of all item indexes.
     */
    public void shuffle() {
        List<Integer> order = inOrder(getCount());
        Collections.shuffle(order, RANDOM);
        shuffleOrder = order;
    }

    /**
     * One playlist across loading, expanding and saving: the same non-null id.
     */
    public boolean isSameAs(Playlist other) {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * The place of an item index in the playing order.
     */
    private int stepOf(int index) {
        return followsShuffleOrder() ? shuffleOrder.indexOf(index) : index;
    }

    /**
     * The item index at a place in the playing order.
     */
    private int indexAt(int step) {
        return followsShuffleOrder() ? shuffleOrder.get(step) : step;
    }

    /**
     * True while shuffling; a shuffle order that does not fit the items is made again first.
     */
    private boolean followsShuffleOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (!isPermutation(shuffleOrder, getCount())) {
            shuffle();
        }
        return true;
    }

    /**
     * Mends what does not fit the items: the list itself, the shuffle order (shuffled or in order
     * by the mode) and the current index. Returns whether nothing needed mending.
     */
    private boolean checkState() {
        boolean valid = true;

        if (items == null) {
            items = new ArrayList<>();
            valid = false;
        }
        if (!isPermutation(shuffleOrder, items.size())) {
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                shuffle();
            } else {
                shuffleOrder = inOrder(items.size());
            }
            valid = false;
        }
        if (!items.isEmpty() && !isValidIndex(currentIndex)) {
            currentIndex = 0;
            valid = false;
        }
        return valid;
    }

    private static List<Integer> inOrder(int count) {
        List<Integer> order = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            order.add(i);
        }
        return order;
    }

    private static boolean isPermutation(List<Integer> order, int count) {
        boolean[] seen;

        if ((order == null) || (order.size() != count)) {
            return false;
        }
        seen = new boolean[count];
        for (Integer index : order) {
            if ((index == null) || (index < 0) || (index >= count) || seen[index]) {
                return false;
            }
            seen[index] = true;
        }
        return true;
    }

    /**
     * Makes a playlist from resource arrays or from a seed. Expansion may run on the manager's
     * worker thread while cancel() comes from the main thread.
     */
    public static class PlaylistBuilder {
        public enum ExpanderState {COLLAPSED, PENDING, RUNNING, EXPANDED, CANCELLED}

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();

        String baseFolder;
        PlaylistCreationMode mode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String tag;
        ExpanderState expanderState;
        int currentIndex;
        int position;

        volatile ExpanderState state = ExpanderState.PENDING;

        /**
         * A screen's seed: build() derives the id from the tag and base folder. The context is not
         * needed for that.
         */
        public PlaylistBuilder(Context context) {
            this(null, null);
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Replaces the tracks with one item per entry of files.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions,
                              String[] types) {
            items.clear();
            putTracks(files, titles, descriptions, types);
        }

        /**
         * Appends one item per entry of files.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            putTracks(files, titles, descriptions, types);
            return this;
        }

        public synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Keeps a given id, else derives one from the tag and base folder, so that every seed of
         * the same screen and folder gives the same playlist. The folder is the base folder.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();

            playlist.id = (id != null) ? id : UUID.nameUUIDFromBytes(
                    (tag + '\n' + baseFolder).getBytes(StandardCharsets.UTF_8)).toString();
            playlist.name = name;
            playlist.tag = tag;
            playlist.baseFolder = baseFolder;
            playlist.folder = baseFolder;
            playlist.mode = mode;
            playlist.expanderState = expanderState;
            playlist.items = new ArrayList<>(items);
            playlist.shuffleOrder = null;
            playlist.shuffleMode = (shuffleMode != null) ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = (repeatMode != null) ? repeatMode : RepeatMode.OFF;
            playlist.currentIndex = currentIndex;
            playlist.position = position;
            playlist.checkState();
            return playlist;
        }

        /**
         * The one mapping of the four arrays to items. A missing title or description gives "", a
         * missing or unknown type ASSET. It stops as soon as the builder is cancelled.
         */
        private void putTracks(String[] files, String[] titles, String[] descriptions,
                               String[] types) {
            int count = (files == null) ? 0 : files.length;

            if (!moveTo(ExpanderState.RUNNING)) {
                return;
            }
            for (int i = 0; i < count; i++) {
                if (isCancelled()) {
                    return;
                }
                items.add(new AudioItem(files[i], entryAt(titles, i), entryAt(descriptions, i),
                        trackTypeAt(types, i)));
            }
            moveTo(ExpanderState.EXPANDED);
        }

        /**
         * Changes the state unless the builder was cancelled, so a cancel is never overwritten.
         */
        private synchronized boolean moveTo(ExpanderState next) {
            if (isCancelled()) {
                return false;
            }
            state = next;
            return true;
        }

        private static String entryAt(String[] entries, int i) {
            return ((entries != null) && (i < entries.length) && (entries[i] != null))
                    ? entries[i] : "";
        }

        private static AudioItem.TrackType trackTypeAt(String[] types, int i) {
            try {
                return AudioItem.TrackType.valueOf(entryAt(types, i));
            } catch (IllegalArgumentException e) {
                return AudioItem.TrackType.ASSET;
            }
        }
    }

    /**
     * Saves a playlist as JSON in the app's files and loads it back. The state is written from the
     * main thread too, to cancel a load.
     */
    public static class PlaylistStore {
        public enum StoreState {PENDING, RUNNING, COMPLETED, FAILED, CANCELLED}

        volatile StoreState state = StoreState.PENDING;

        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        long timestamp;

        /**
         * The playlist to save, or the one loaded.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Writes the playlist, stamped with the time now, to a private file of the app.
         */
        public void save(Context context, String filename) throws IOException {
            byte[] bytes;

            state = StoreState.RUNNING;
            try {
                if (playlist == null) {
                    throw new IOException("No playlist to save");
                }
                timestamp = System.currentTimeMillis();
                bytes = toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(bytes);
                }
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException("Unable to write the playlist as JSON", e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
            state = StoreState.COMPLETED;
        }

        /**
         * Reads a saved playlist. An absent file throws FileNotFoundException and a malformed one
         * IOException, both with state FAILED. A cancelled load returns early with nothing loaded.
         */
        public void load(Context context, String filename) throws IOException {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            int read;
            JSONObject json;
            Playlist loaded;

            if (isCancelled()) {
                return;
            }
            state = StoreState.RUNNING;
            playlist = null;
            try {
                try (Reader reader = new InputStreamReader(context.openFileInput(filename),
                        StandardCharsets.UTF_8)) {
                    while ((read = reader.read(buffer)) != -1) {
                        text.append(buffer, 0, read);
                    }
                }
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                loaded = fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                state = StoreState.FAILED;
                throw new IOException("Malformed playlist file " + filename, e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
            if ((loaded != null) && !isCancelled()) {
                playlist = loaded;
                state = StoreState.COMPLETED;
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            JSONArray order = new JSONArray();
            JSONArray items = new JSONArray();

            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("tag", playlist.tag);
            json.put("folder", playlist.folder);
            json.put("baseFolder", playlist.baseFolder);
            json.put("mode", nameOf(playlist.mode));
            json.put("expanderState", nameOf(playlist.expanderState));
            json.put("currentIndex", playlist.currentIndex);
            json.put("position", playlist.position);
            json.put("shuffleMode", nameOf(playlist.shuffleMode));
            json.put("repeatMode", nameOf(playlist.repeatMode));
            if (playlist.shuffleOrder != null) {
                for (Integer index : playlist.shuffleOrder) {
                    order.put(index);
                }
            }
            json.put("shuffleOrder", order);
            if (playlist.items != null) {
                for (AudioItem item : playlist.items) {
                    items.put(item.toJson());
                }
            }
            json.put("items", items);
            return json;
        }

        /**
         * Null when cancelled part way. An unknown enum name throws IllegalArgumentException.
         */
        private Playlist fromJson(JSONObject json) throws JSONException {
            Playlist loaded = new Playlist();
            JSONArray order = json.getJSONArray("shuffleOrder");
            JSONArray items = json.getJSONArray("items");

            loaded.id = stringOf(json, "id");
            loaded.name = stringOf(json, "name");
            loaded.tag = stringOf(json, "tag");
            loaded.folder = stringOf(json, "folder");
            loaded.baseFolder = stringOf(json, "baseFolder");
            loaded.mode = json.isNull("mode")
                    ? null : PlaylistCreationMode.valueOf(json.getString("mode"));
            loaded.expanderState = json.isNull("expanderState")
                    ? null : PlaylistBuilder.ExpanderState.valueOf(json.getString("expanderState"));
            loaded.currentIndex = json.getInt("currentIndex");
            loaded.position = json.getInt("position");
            loaded.shuffleMode = json.isNull("shuffleMode")
                    ? ShuffleMode.SEQUENTIAL : ShuffleMode.valueOf(json.getString("shuffleMode"));
            loaded.repeatMode = json.isNull("repeatMode")
                    ? RepeatMode.OFF : RepeatMode.valueOf(json.getString("repeatMode"));
            for (int i = 0; i < order.length(); i++) {
                loaded.shuffleOrder.add(order.getInt(i));
            }
            for (int i = 0; i < items.length(); i++) {
                if (isCancelled()) {
                    return null;
                }
                loaded.items.add(AudioItem.fromJson(items.getJSONObject(i)));
            }
            return loaded;
        }

        private static String stringOf(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        private static String nameOf(Enum<?> value) {
            return (value == null) ? null : value.name();
        }
    }
}
