package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track and its shuffle and repeat modes. id names the
 * screen that owns the list, name the list's asset folder (also kept in folder). Shuffling changes
 * the play order that next and previous follow while shuffle is on, not the tracks' positions.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ALL_TRACKS, ONE_TRACK
    }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the track played to its end. */
    public enum AdvanceReason {
        MANUAL, AUTOMATIC
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * Names the owning screen. isSamePlaylist compares lists by this value alone.
     */
    public String id;
    public String name;
    public String folder;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public String description;
    public String author;
    public String artwork;
    public String category;

    /**
     * Held as handed to the constructor. order is built from its size then, so the number of items
     * must not change afterwards.
     */
    private final List<AudioItem> items;
    /** The positions of the tracks in shuffled play order. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = name;
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            // Starts as the identity order 0..n-1. Until shuffle is called, SHUFFLE mode plays in
            // list order.
            order.add(i);
        }
    }

    public int size() {
        return items.size();
    }

    /** The item at index, null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // The index is not range-checked. Any out-of-range value acts as no current track, since
        // getItem returns null for it.
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Index of this very item, -1 when it is not in the list. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares references, not equality, so an equal but separate item is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when several tracks share a URI.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Makes a new random play order. */
    public void shuffle() {
        // Only the play order changes. currentIndex still names the same track, and next continues
        // from that track's new step.
        Collections.shuffle(order);
    }

    /** The position of the track that plays at step of the play order. */
    private int trackAt(int step) {
        // In SEQUENTIAL mode, step and position are the same number.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(step) : step;
    }

    /** The step of the play order at which the current track plays, -1 when there is none. */
    private int currentStep() {
        // Example: with order [2, 0, 1] and currentIndex 0, the step is 1, so next plays
        // trackAt(2), which is position 1.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : (isValidIndex(currentIndex) ? currentIndex : -1);
    }

    /**
     * Moves to the next track of the play order. A track that played to its end is repeated under
     * ONE_TRACK; past the last track the order starts again under ALL_TRACKS or when the user asks,
     * and otherwise ends (no current track).
     */
    public void next(AdvanceReason reason) {
        // ONE_TRACK repeats only a track that ended by itself. A MANUAL next still moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // With no current track the step is -1, so the next track is the first of the play order.
        int step = currentStep();
        if (step + 1 < items.size()) {
            currentIndex = trackAt(step + 1);
        } else if (items.isEmpty() || (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.OFF)) {
            currentIndex = -1;
        } else {
            // Wraps to the start under ALL_TRACKS, or on any MANUAL next, whatever the repeat
            // mode.
            currentIndex = trackAt(0);
        }
    }

    /** Moves to the track before in the play order; from the first one to the last under ALL_TRACKS. */
    public void previous() {
        // With no current track the step is -1, which falls to the branches below.
        int step = currentStep();
        if (step > 0) {
            currentIndex = trackAt(step - 1);
        } else if (items.isEmpty()) {
            currentIndex = -1;
        } else {
            // Under ALL_TRACKS it goes to the last track of the play order. Otherwise it stays on,
            // or goes to, the first.
            currentIndex = trackAt(repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0);
        }
    }

    /** Both lists belong to the same screen. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same list, or one of the same screen with the same tracks in the same play order and
     * the same current track.
     */
    public boolean contentEquals(Object other) {
        // The shuffle order is compared whatever the shuffle mode is.
        return other == this || (other instanceof Playlist && isSamePlaylist((Playlist) other)
                && hasSameOrder((Playlist) other) && currentIndex == ((Playlist) other).currentIndex);
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size() || !other.order.equals(order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Tracks are compared position by position through AudioItem.areSame.
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when a track entry of the arrays is a playlist, which is expanded in the background. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the end of the shorter array.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.StreamType.fromWord(types[i]) == AudioItem.StreamType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called before a screen compares its list with the player's; the lists hold no state to check. */
    public static void checkState() {
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types). An entry
     * of type playlist names an asset .m3u file in the asset folder; its entries take its place.
     */
    public static class PlaylistBuilder {
        public String name;
        public String ownerClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String artwork;
        public String category;

        private final Context context;
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        /**
         * These flags are volatile because build runs on one thread while cancel and the is*
         * checks may come from another.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
            this.context = context;
        }

        /** A builder for a copy of the playlist with the given id and name. */
        public PlaylistBuilder(String id, String name) {
            // Uses the application context, since none is given. id becomes the built playlist's
            // id.
            this(AndromoApplication.getAppContext());
            this.ownerClassName = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are kept as given. build reads titles, descriptions and types at each
            // files index, so each must be at least as long as files.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public Playlist build() {
            // started never resets, so isPending stays false after the first build.
            started = true;
            running = true;
            try {
                List<AudioItem> items = new ArrayList<>();
                // A cancel stops after the current entry. The tracks collected so far are still
                // returned as a playlist.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.StreamType type = AudioItem.StreamType.fromWord(types[i]);
                    if (type == AudioItem.StreamType.PLAYLIST) {
                        // The .m3u entry's own title is not used. Its description goes to every
                        // track it lists.
                        items.addAll(readM3u(files[i], descriptions[i]));
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // ownerClassName becomes the playlist id that isSamePlaylist compares.
                Playlist playlist = new Playlist(ownerClassName, name, items);
                playlist.source = source;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.description = description;
                playlist.author = author;
                playlist.artwork = artwork;
                playlist.category = category;
                return playlist;
            } finally {
                // Cleared even when build throws.
                running = false;
            }
        }

        /** Tracks of an asset .m3u file; "#EXTINF:seconds,title" gives the title of the next entry. */
        private List<AudioItem> readM3u(String file, String description) {
            List<AudioItem> items = new ArrayList<>();
            // The path is relative to the asset folder name. With no name, the file is read from
            // the assets root.
            String path = name != null && name.length() > 0 ? name + "/" + file : file;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(path), "UTF-8"))) {
                String title = null;
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // "#EXTINF:215,My Song" gives "My Song". A line without a comma gives no
                        // title, so the entry's own line is used.
                        title = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        boolean remote = line.startsWith("http://") || line.startsWith("https://");
                        items.add(new AudioItem(line, title != null ? title : line, description,
                                remote ? AudioItem.StreamType.URL : AudioItem.StreamType.ASSET));
                        // A title applies to the next entry only.
                        title = null;
                    }
                }
            } catch (IOException e) {
                // For a missing or unreadable file, the tracks read so far are returned, possibly
                // none, and build goes on.
                e.printStackTrace();
            }
            return items;
        }

        public void cancel() {
            // Cooperative: build checks the flag between entries and between .m3u lines.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist as JSON in app storage, with the time it was saved, and loads it back:
     * load reads the file and its timestamp, readPlaylist then makes the playlist.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;

        private final Playlist playlist;
        private JSONObject saved;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            // Leaves PENDING for good, even when the load fails.
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // state is public and volatile. Setting it to CANCELLED from another thread stops
                // reading between buffers.
                while ((n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED) {
                    bytes.write(buffer, 0, n);
                }
                if (state == LoaderState.CANCELLED) {
                    // A cancelled load keeps state CANCELLED and leaves saved unchanged.
                    return;
                }
                // Expects {"timestamp": ..., "playlist": {...}} as save writes it. A missing
                // timestamp fails the load.
                saved = new JSONObject(bytes.toString("UTF-8"));
                timestamp = saved.getLong("timestamp");
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * Call only after load has finished; saved is set only there.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONObject json = saved.getJSONObject("playlist");
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.getString("uri"), entry.getString("title"),
                            entry.optString("description"), AudioItem.StreamType.valueOf(entry.getString("type")));
                    // optString gives "" for an absent key, so an artist, album or year saved as
                    // null comes back as "".
                    item.artist = entry.optString("artist");
                    item.album = entry.optString("album");
                    item.year = entry.optString("year");
                    items.add(item);
                }
                // org.json's put with a null value removes the key, so fields saved as null come
                // back absent. They are read here with null defaults.
                Playlist result = new Playlist(json.optString("id", null), json.optString("name", null), items);
                result.folder = json.optString("folder", null);
                // Absent when source was null at save time.
                result.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Restored as saved; -1 when nothing was current.
                result.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.optJSONArray("order");
                // The saved order is used only when it has one entry per track. Otherwise the
                // identity order stays.
                for (int i = 0; order != null && order.length() == items.size() && i < order.length(); i++) {
                    result.order.set(i, order.getInt(i));
                }
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.artwork = json.optString("artwork", null);
                result.category = json.optString("category", null);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONArray array = new JSONArray();
                // Needs the loader made with a playlist; the no-argument loader is for load only.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("source", playlist.source)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("description", playlist.description)
                        .put("author", playlist.author).put("artwork", playlist.artwork)
                        .put("category", playlist.category).put("items", array)
                        .put("order", new JSONArray(playlist.order));
                // The save time in epoch milliseconds. It is what load later reads back as
                // timestamp.
                timestamp = System.currentTimeMillis();
                String text = new JSONObject().put("timestamp", timestamp).put("playlist", json).toString();
                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(text.getBytes("UTF-8"));
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
