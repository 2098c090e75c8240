/*
 * Keeps a fixed list of AudioItems, the index of the current one, and shuffle and repeat modes
 * from which next and previous pick the following track. PlaylistBuilder gathers tracks from
 * parallel string arrays or a saved file and constructs the playlist, which copies its items; its
 * state can be set to CANCELLED from another thread, which stops adding tracks and makes build
 * return null. PlaylistFileHandler writes a playlist with a save time as JSON in the app's private
 * files and, after load, rebuilds it through a builder. In SHUFFLE mode the play order is an index
 * permutation kept until shuffle runs again; otherwise it follows list order.
 */
package com.zalvadex.koplopalapa;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, the track being played and the order they are played in.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Why the player moves on: the user asked for it, or the track came to its end.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /**
     * Where the playlist came from: built by the app from its arrays, or loaded from a file.
     */
    public enum PlaylistSource {
        AUTOMATIC,
        FILE
    }

    /**
     * One generator shared by every playlist's shuffle.
     */
    private static final Random random = new Random();

    public final String id;
    public final String name;
    public String url;
    public String owner;
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public String description;
    public String author;
    public String category;
    public String version;
    public String genre;
    public String coverArt;
    public String tags;
    public String fileNameRoot;
    public long duration;
    public long lastModTimestampMillis;
    public long size;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int[] order; // the random play order; made when first played in SHUFFLE mode
    /**
     * Stays -1 only when the list is empty; every later assignment takes a valid index.
     */
    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder) {
        // With no id the url serves as id; if both are null, isSameAs is false for every pair.
        id = (builder.id != null ? builder.id : builder.url);
        name = builder.name;
        url = builder.url;
        owner = builder.owner;
        folder = builder.folder;
        source = builder.source;
        description = builder.description;
        author = builder.author;
        category = builder.category;
        version = builder.version;
        genre = builder.genre;
        coverArt = builder.coverArt;
        tags = builder.tags;
        fileNameRoot = builder.fileNameRoot;
        duration = builder.duration;
        lastModTimestampMillis = builder.lastModTimestampMillis;
        size = builder.size;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        // A copy, so tracks the builder adds later don't change this playlist.
        items = new ArrayList<AudioItem>(builder.items);
        if (!items.isEmpty()) {
            currentIndex = 0;
        }
        // Runs after currentIndex is set, so the first track stays first in the shuffled order.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * A playlist whose tracks come from outside the app (links or streams) is expandable: it is
     * built by its manager, saved, and loaded back from the saved file.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        // Only positions present in both arrays count: with three types and two files, the third
        // type is never checked.
        int count = Math.min(types.length, res.getStringArray(trackFilesResId).length);
        for (int i = 0; i < count; ++i) {
            if (AudioItem.Type.fromTag(types[i]) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isCurrentIndex(int index) {
        // Keeps an empty playlist, whose current index is -1, from reporting -1 as current.
        return index != -1 && index == currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored and the current track stays.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); ++i) {
            // Items with a null uri are skipped; the first equal uri wins.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist, though maybe another copy of it: same id.
     */
    public boolean isSameAs(Playlist other) {
        // Copies with the same id count as the same playlist even if their play order differs.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameObject(Object other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // Two playlists never shuffled both have a null order, and Arrays.equals counts them as
        // equal.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * A new random play order. The current track keeps playing, so it moves to the front.
     */
    public void shuffle() {
        // Example: five items with current index 2 give [0, 1, 3, 4], shuffled to say [3, 0, 4,
        // 1], then [2, 3, 0, 4, 1]. With no current track every index is shuffled and none is put
        // in front.
        List<Integer> shuffled = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); ++i) {
            if (i != currentIndex) {
                shuffled.add(i);
            }
        }
        Collections.shuffle(shuffled, random);
        if (isValidIndex(currentIndex)) {
            shuffled.add(0, currentIndex);
        }
        order = new int[shuffled.size()];
        for (int i = 0; i < order.length; ++i) {
            order[i] = shuffled.get(i);
        }
    }

    /**
     * The shuffled order is made once and reused; the sequential one is rebuilt on each call.
     */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null) {
                shuffle();
            }
            return order;
        }
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; ++i) {
            sequential[i] = i;
        }
        return sequential;
    }

    /**
     * -1 when the current index is not in the order, so next then starts from the order's first
     * entry.
     */
    private int playPosition(int[] playOrder) {
        for (int i = 0; i < playOrder.length; ++i) {
            if (playOrder[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track that plays next. At the end of a track, repeating one track keeps it;
     * past the last track the list starts over when repeating all or when the user asked,
     * otherwise there is no next track and false is returned.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK an ended track is replayed in place, but a manual skip still moves on.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        int[] playOrder = playOrder();
        int position = playPosition(playOrder) + 1;
        // Example, SEQUENTIAL, three tracks, current 2: position 3 is past the end, so a
        // TRACK_ENDED advance with repeat OFF returns false and leaves index 2, while MANUAL or
        // ALL_TRACKS wraps to index 0.
        if (position >= playOrder.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS && reason != AdvanceReason.MANUAL) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /**
     * Moves to the track played before this one; before the first, to the last.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] playOrder = playOrder();
        int position = playPosition(playOrder) - 1;
        // Example, shuffled order [2, 3, 0, 4, 1] with current 2 at position 0: position -1 wraps
        // to the last entry, index 1. Repeat mode plays no part here.
        currentIndex = playOrder[position < 0 ? playOrder.length - 1 : position];
        return true;
    }

    /**
     * Builds a playlist from a screen's resource arrays or from another playlist's values. The
     * playlist managers keep one so that a CANCEL can stop it while it adds tracks.
     */
    public static class PlaylistBuilder {
        /**
         * PENDING until addTracks runs, RUNNING during it, DONE after; cancel can set CANCELLED
         * from any of these.
         */
        enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile so a cancel from another thread is seen by the addTracks loop between tracks.
         */
        private volatile State state = State.PENDING;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        String id;
        String name;
        public String url;
        public String owner;
        public String folder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public String description;
        public String author;
        public String category;
        public String version;
        public String genre;
        public String coverArt;
        public String tags;
        public String fileNameRoot;
        public long duration;
        public long lastModTimestampMillis;
        public long size;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder(Context context) {
            // No id, so the built playlist takes its url as id.
            this(null, context.getString(R.string.app_name));
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            // The files array sets the track count; the other arrays fill in by position.
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /**
         * One track for each file; a missing title, description or type is taken as empty.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            state = State.RUNNING;
            // Checked before each track, so a cancel stops mid-list; tracks already added stay,
            // but build then returns null.
            for (int i = 0; i < files.length && state != State.CANCELLED; ++i) {
                items.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i),
                        AudioItem.Type.fromTag(valueAt(trackTypes, i))));
            }
            // Leaves a CANCELLED set during the loop in place.
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
            return this;
        }

        private static String valueAt(String[] values, int index) {
            // A null or shorter array gives "" at that position, e.g. three files with two titles
            // leave the third title empty.
            return (values != null && index < values.length) ? values[index] : "";
        }

        /**
         * A cancelled builder builds nothing.
         */
        public Playlist build() {
            // A builder never given tracks is still PENDING and builds an empty playlist with no
            // current track. Each call makes a new playlist from the same items.
            return state == State.CANCELLED ? null : new Playlist(this);
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, with the time it was saved, and reads it back:
     * load reads the file and its timestamp, readPlaylist makes the playlist from it.
     */
    public static class PlaylistFileHandler {
        public enum FileOperationState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED to stop a load between reads.
         */
        public volatile FileOperationState state = FileOperationState.PENDING;
        /**
         * Set by load to the value stored in the file and by save to the time of saving.
         */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFileHandler() {
        }

        public PlaylistFileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == FileOperationState.PENDING;
        }

        public boolean isRunning() {
            return isReading() || isWriting();
        }

        public boolean isReading() {
            return state == FileOperationState.READING;
        }

        public boolean isWriting() {
            return state == FileOperationState.WRITING;
        }

        public boolean isCancelled() {
            return state == FileOperationState.CANCELLED;
        }

        public boolean isFailed() {
            return state == FileOperationState.FAILED;
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        public void load(Context context, String fileName) throws IOException {
            state = FileOperationState.READING;
            // openFileInput's FileNotFoundException propagates before the try, so the finally only
            // runs for an opened stream.
            InputStream in = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled load returns with json unset and state CANCELLED; readPlaylist reads
                // json, so it needs a load that reached DONE.
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without a numeric timestamp throws JSONException here, which marks the
                // handler FAILED.
                timestamp = json.getLong("timestamp");
                state = FileOperationState.DONE;
            }
            catch (JSONException e) {
                state = FileOperationState.FAILED;
                throw new IOException("Unreadable playlist file " + fileName, e);
            }
            finally {
                in.close();
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONObject p = json.getJSONObject("playlist");
                // Absent keys come back null, and a null id makes build use url instead; absent
                // numbers below become 0.
                PlaylistBuilder builder = new PlaylistBuilder(p.optString("id", null), p.optString("name", null));
                builder.url = p.optString("url", null);
                builder.owner = p.optString("owner", null);
                builder.folder = p.optString("folder", null);
                // Marks the playlist as read from a file, unlike AUTOMATIC ones built from
                // resource arrays.
                builder.source = PlaylistSource.FILE;
                builder.description = p.optString("description", null);
                builder.author = p.optString("author", null);
                builder.category = p.optString("category", null);
                builder.version = p.optString("version", null);
                builder.genre = p.optString("genre", null);
                builder.coverArt = p.optString("coverArt", null);
                builder.tags = p.optString("tags", null);
                builder.fileNameRoot = p.optString("fileNameRoot", null);
                builder.duration = p.optLong("duration");
                builder.lastModTimestampMillis = p.optLong("lastModTimestampMillis");
                builder.size = p.optLong("size");
                JSONArray tracks = p.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); ++i) {
                    JSONObject t = tracks.getJSONObject(i);
                    // uri and type are required; type must be an AudioItem.Type constant name, as
                    // save writes it, or valueOf throws IllegalArgumentException, which is not
                    // converted to IOException.
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"),
                            t.optString("description"), AudioItem.Type.valueOf(t.getString("type")));
                    builder.items.add(item);
                }
                // The file holds no shuffle or repeat mode, so the loaded playlist starts
                // SEQUENTIAL with repeat OFF at its first track.
                return builder.build();
            }
            catch (JSONException e) {
                state = FileOperationState.FAILED;
                throw new IOException("Unreadable playlist", e);
            }
        }

        /**
         * Needs the constructor that takes a playlist. The file is {"timestamp": ..., "playlist":
         * {fields..., "tracks": [{"uri", "title", "description", "type"}]}}.
         */
        public void save(Context context, String fileName) throws IOException {
            state = FileOperationState.WRITING;
            try {
                JSONObject p = new JSONObject();
                // org.json's put drops a key whose value is null, so null fields are left out and
                // readPlaylist's optString(..., null) turns them back into null.
                p.put("id", playlist.id).put("name", playlist.name).put("url", playlist.url)
                        .put("owner", playlist.owner).put("folder", playlist.folder)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("category", playlist.category).put("version", playlist.version)
                        .put("genre", playlist.genre).put("coverArt", playlist.coverArt)
                        .put("tags", playlist.tags).put("fileNameRoot", playlist.fileNameRoot)
                        .put("duration", playlist.duration)
                        .put("lastModTimestampMillis", playlist.lastModTimestampMillis)
                        .put("size", playlist.size);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                p.put("tracks", tracks);
                // Taken before writing so the file and the field hold the same time.
                timestamp = System.currentTimeMillis();
                JSONObject file = new JSONObject().put("timestamp", timestamp).put("playlist", p);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(file.toString().getBytes(StandardCharsets.UTF_8));
                }
                finally {
                    out.close();
                }
                state = FileOperationState.DONE;
            }
            catch (JSONException e) {
                // Only JSON failures mark FAILED here; I/O failures from opening or writing
                // propagate unchanged.
                state = FileOperationState.FAILED;
                throw new IOException("Playlist not saved", e);
            }
        }
    }
}
