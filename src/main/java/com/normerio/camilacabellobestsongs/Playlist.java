/*
 * Keeps a playlist's tracks, descriptive fields and playback modes, and steps through the tracks
 * in a play order held apart from the list. next and previous walk the order array, and
 * orderPosition redraws it through shuffle whenever shuffleMode has changed. The shared static
 * seed makes shuffles repeatable across instances. Builder and its subclass Expander assemble a
 * playlist from parallel resource arrays and can be cancelled from another thread. toJson,
 * fromJson and FileStore save and restore a playlist, with its modes and current index, as a
 * timestamped JSON file.
 */
package com.normerio.camilacabellobestsongs;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and the repeat and shuffle modes. Shuffling
 * changes the play order only; the items keep their list positions.
 */
public class Playlist
{
    /**
     * The asset folder of bundled tracks.
     */
    static final String DEFAULT_FOLDER = "audio";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * What moves to the next track: the user, or the end of the current one.
     */
    public enum Trigger { MANUAL, COMPLETION }

    /**
     * AUTOMATIC playlists are expanded from the screen's resources without asking the user.
     */
    public enum ExpandMode { AUTOMATIC, MANUAL }

    /**
     * Seed of the play order. Lists shuffled with one seed get the same order for the same size,
     * so a screen's list and the service's copy of it stay in step.
     */
    private static long shuffleSeed = new Random().nextLong();

    public String id;
    public String name;
    public String description;
    public String source;
    public String category;
    public String image;
    public String folder = DEFAULT_FOLDER;
    public String ownerClass;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * toJson does not write playerState, so a restored playlist starts Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * Holds each list index once and has the list's length as of the last shuffle. next and
     * previous move through it, not through the list.
     */
    private int[] order;
    /**
     * The shuffle mode this order was drawn under. A differing shuffleMode makes orderPosition
     * redraw the order.
     */
    private ShuffleMode orderMode = ShuffleMode.SEQUENTIAL;
    private int currentIndex;

    Playlist(String id, List<AudioItem> items)
    {
        this.id = id;
        // The list is held as given, not copied. Builder and fromJson each pass a list of their
        // own.
        this.items = items;
        // currentIndex is -1 only for an empty list, because setCurrentIndex accepts valid indices
        // only.
        this.currentIndex = items.isEmpty() ? -1 : 0;
        this.order = identityOrder(items.size());
    }

    private static int[] identityOrder(int size)
    {
        // The sequential play order: size 3 gives {0, 1, 2}, and size 0 gives an empty array.
        int[] result = new int[size];
        for(int i = 0; i < size; i++) {
            result[i] = i;
        }
        return result;
    }

    /**
     * Starts a new play order seed, so the next shuffles give a new order.
     */
    static synchronized void reset()
    {
        // Existing orders keep their draw until shuffle runs on them again.
        shuffleSeed = new Random().nextLong();
    }

    /**
     * True when both arrays exist, hold tracks, and have one entry per track: such a playlist is
     * expanded and saved by the playlist manager.
     */
    static boolean hasResources(Context context, int typesResId, int filesResId)
    {
        try {
            Resources res = context.getResources();
            String[] types = res.getStringArray(typesResId);
            String[] files = res.getStringArray(filesResId);
            // Example: 5 files and 5 types give true. 5 files and 4 types, or no files, give
            // false. A missing array id throws NotFoundException, which is caught below.
            return files.length > 0 && types.length == files.length;
        } catch(Resources.NotFoundException e) {
            return false;
        }
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The uri of the item at index, null for an invalid index.
     */
    public String uriAt(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int currentIndex()
    {
        return currentIndex;
    }

    public AudioItem getCurrent()
    {
        return getItem(currentIndex);
    }

    /**
     * An invalid index is ignored.
     */
    public void setCurrentIndex(int index)
    {
        if(isValidIndex(index)) {
            currentIndex = index;
        }
    }

    /**
     * True for the current track's index: the one that playback controls act on.
     */
    public boolean isSelectable(int index)
    {
        // Only one index passes, the current one, and none passes for an empty list.
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item)
    {
        return items.indexOf(item);
    }

    public int indexOf(String uri)
    {
        for(int i = 0; i < items.size(); i++) {
            // Compares with equals, so a null uri matches nothing, and among duplicate uris the
            // first one wins.
            if(items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. A completed track repeats under ONE_TRACK; past the
     * last track the list wraps only under ALL_TRACKS. Returns false when there is no next track,
     * leaving the index as it was.
     */
    public boolean next(Trigger trigger)
    {
        if(items.isEmpty()) {
            return false;
        }
        // Only a completed track repeats. A MANUAL next moves on even under ONE_TRACK.
        if(trigger == Trigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        // Example: in order {2, 0, 1}, current track 0 sits at position 1, so next plays track 1.
        // From track 1 at position 2, position 3 is past the end and wraps to track 2 only under
        // ALL_TRACKS.
        int position = orderPosition() + 1;
        if(position >= order.length) {
            if(repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // currentIndex changes only on this path, so every false return leaves it as it was.
        currentIndex = order[position];
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping to the last only under ALL_TRACKS.
     */
    public boolean previous()
    {
        if(items.isEmpty()) {
            return false;
        }
        // In order {2, 0, 1}, previous from track 2 gives position -1, which wraps to the last
        // entry, track 1, only under ALL_TRACKS.
        int position = orderPosition() - 1;
        if(position < 0) {
            if(repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = order.length - 1;
        }
        currentIndex = order[position];
        return true;
    }

    /**
     * The current track's place in the play order, drawn again when the shuffle mode changed
     * since the order was drawn.
     */
    private int orderPosition()
    {
        // A mode change takes effect here, at the next navigation, by redrawing the order around
        // the current track.
        if(orderMode != shuffleMode) {
            shuffle();
        }
        for(int i = 0; i < order.length; i++) {
            if(order[i] == currentIndex) {
                return i;
            }
        }
        // -1 when the current index is not in the order, so next then starts from position 0.
        return -1;
    }

    /**
     * Under SHUFFLE, draws a new play order that starts with the current track; under SEQUENTIAL
     * the play order is the list order.
     */
    public synchronized void shuffle()
    {
        // Every index except the current one is gathered, and the current one goes first, so
        // switching to SHUFFLE does not change the playing track.
        List<Integer> rest = new ArrayList<Integer>();
        for(int i = 0; i < items.size(); i++) {
            if(i != currentIndex) {
                rest.add(i);
            }
        }
        if(shuffleMode == ShuffleMode.SHUFFLE) {
            // A fresh Random with the shared seed makes the draw repeatable. Two lists of 4 items
            // with current track 2 get the same order, such as {2, 3, 0, 1}.
            Collections.shuffle(rest, new Random(shuffleSeed));
        }
        int[] result = new int[items.size()];
        int n = 0;
        // For an empty list, currentIndex is -1 and there is no rest, so the order stays empty.
        if(isValidIndex(currentIndex)) {
            result[n++] = currentIndex;
        }
        for(Integer index : rest) {
            result[n++] = index;
        }
        // Under SEQUENTIAL the drawn array is discarded and the list order is used, so next and
        // previous follow list positions.
        order = shuffleMode == ShuffleMode.SHUFFLE ? result : identityOrder(items.size());
        orderMode = shuffleMode;
    }

    /**
     * The same playlist: equal ids.
     */
    public boolean matches(Playlist other)
    {
        // A null id matches nothing, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same order.
     */
    public boolean isEqualTo(Playlist other)
    {
        if(other == this) {
            return true;
        }
        if(!matches(other) || other.size() != size()) {
            return false;
        }
        for(int i = 0; i < size(); i++) {
            // Compares position by position, so the same tracks in another order are not equal.
            if(!AudioItem.isSameTrack(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSameInstance(Playlist other)
    {
        return other == this;
    }

    JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("id", id);
        // putOpt skips null values, so unset fields are left out of the JSON, and fromJson reads
        // them back as null.
        json.putOpt("name", name);
        json.putOpt("description", description);
        json.putOpt("source", source);
        json.putOpt("category", category);
        json.putOpt("image", image);
        json.putOpt("folder", folder);
        json.putOpt("ownerClass", ownerClass);
        json.put("expandMode", expandMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        // The index is saved but the shuffled order is not. fromJson draws the order again from
        // the shared seed.
        json.put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for(AudioItem item : items) {
            array.put(item.toJson());
        }
        json.put("items", array);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException
    {
        JSONArray array = json.getJSONArray("items");
        List<AudioItem> list = new ArrayList<AudioItem>();
        for(int i = 0; i < array.length(); i++) {
            list.add(AudioItem.fromJson(array.getJSONObject(i)));
        }
        // The constructor starts at index 0, or -1 for no items, before the saved fields are
        // applied.
        Playlist playlist = new Playlist(json.getString("id"), list);
        playlist.name = json.optString("name", null);
        playlist.description = json.optString("description", null);
        playlist.source = json.optString("source", null);
        playlist.category = json.optString("category", null);
        playlist.image = json.optString("image", null);
        playlist.folder = json.optString("folder", DEFAULT_FOLDER);
        playlist.ownerClass = json.optString("ownerClass", null);
        // Mode names must be the exact constant names that toJson writes. A missing key gives the
        // default mode.
        playlist.expandMode = ExpandMode.valueOf(json.optString("expandMode", ExpandMode.AUTOMATIC.name()));
        playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        // A saved index outside the list, such as 5 for three items, is ignored, and index 0 stays
        // current.
        playlist.setCurrentIndex(json.optInt("currentIndex", 0));
        // The play order is drawn only after the index is set, so under SHUFFLE the restored track
        // leads it.
        playlist.shuffle();
        return playlist;
    }

    /**
     * Builds a playlist from the track arrays. As an expander it runs on the playlist manager's
     * thread and can be cancelled from another.
     */
    public static class Builder
    {
        private enum State { WAITING, RUNNING, DONE, CANCELLED }

        public String id;
        public String name;
        public String description;
        public String source;
        public String category;
        public String image;
        public String ownerClass;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile, so a cancel from another thread is seen by the loop in addTracks. WAITING
         * becomes RUNNING at the first addTracks and DONE at build, and cancel sets CANCELLED from
         * any state.
         */
        private volatile State state = State.WAITING;

        /**
         * Sets nothing, so id and name stay null until they are assigned.
         */
        public Builder(Context context)
        {
        }

        public Builder(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of four parallel string arrays.
         */
        public Builder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int typesResId)
        {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * One track per file; a missing title, description or type is left empty (type STREAM).
         * Stops early when cancelled.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Only the first call moves WAITING to RUNNING. Later calls keep adding to the same
            // track list.
            if(state == State.WAITING) {
                state = State.RUNNING;
            }
            // Arrays shorter than files are padded. With 3 files and 2 titles, the third track
            // gets an empty title, and a missing type becomes STREAM.
            for(int i = 0; i < files.length && state != State.CANCELLED; i++) {
                tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        PlayerType.fromName(i < types.length ? types[i] : null)));
            }
            return this;
        }

        /**
         * The playlist, or null when cancelled.
         */
        public Playlist build()
        {
            if(state == State.CANCELLED) {
                return null;
            }
            state = State.DONE;
            // The tracks are copied, so later addTracks calls do not change a playlist already
            // built.
            Playlist playlist = new Playlist(id, new ArrayList<AudioItem>(tracks));
            playlist.name = name;
            playlist.description = description;
            playlist.source = source;
            playlist.category = category;
            playlist.image = image;
            playlist.ownerClass = ownerClass;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Draws the first play order, with the current track (index 0) leading.
            playlist.shuffle();
            return playlist;
        }

        public void cancel()
        {
            state = State.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        public boolean isWaiting()
        {
            return state == State.WAITING;
        }
    }

    /**
     * The playlist manager's expander: a builder that starts from the playlist's id and name.
     */
    public static class Expander extends Builder
    {
        public Expander(String id, String name)
        {
            super(id, name);
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder, with the time it was
     * written.
     */
    public static class FileStore
    {
        public enum State { PENDING, READING, WRITING, DONE, EMPTY, FAILED, CANCELLED }

        /**
         * Volatile because one thread reads or writes while another may cancel. Setting CANCELLED
         * stops readFile between buffers.
         */
        public volatile State state = State.PENDING;
        /**
         * The time of writing, in milliseconds since the epoch, as readFile found it in the file.
         */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public FileStore()
        {
        }

        public FileStore(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for one that cannot be
         * read as a playlist (state FAILED). A file without tracks leaves the state EMPTY.
         */
        public void readFile(Context context, String filename) throws IOException
        {
            state = State.READING;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while((n = in.read(buffer)) != -1) {
                    // A cancel seen between buffers returns without parsing, leaving json and
                    // timestamp from any earlier read.
                    if(state == State.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                // The file holds {"timestamp": millis, "playlist": {...}}, in the layout that
                // writeFile produces.
                JSONObject root = new JSONObject(bytes.toString("UTF-8"));
                timestamp = root.getLong("timestamp");
                json = root.getJSONObject("playlist");
                // A cancel during parsing keeps CANCELLED rather than letting EMPTY or DONE
                // replace it.
                if(state != State.CANCELLED) {
                    state = json.getJSONArray("items").length() == 0 ? State.EMPTY : State.DONE;
                }
            } catch(JSONException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            } finally {
                // The file is closed on every path, including cancellation and a JSON failure.
                in.close();
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void writeFile(Context context, String filename) throws IOException
        {
            state = State.WRITING;
            String text;
            try {
                // The whole text is built before the file is opened, so a JSONException leaves an
                // existing file as it was. After that, MODE_PRIVATE replaces the file's contents.
                JSONObject root = new JSONObject();
                root.put("timestamp", System.currentTimeMillis());
                root.put("playlist", playlist.toJson());
                text = root.toString();
            } catch(JSONException e) {
                state = State.FAILED;
                throw new IOException("Cannot write playlist " + playlist.id, e);
            }
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
                state = State.DONE;
            } finally {
                out.close();
            }
        }

        /**
         * The playlist read by readFile, null when none was read.
         */
        public Playlist toPlaylist(Context context)
        {
            try {
                // Each call builds a new Playlist from the JSON kept by readFile, with its play
                // order drawn afresh.
                return json != null ? fromJson(json) : null;
            } catch(JSONException e) {
                state = State.FAILED;
                return null;
            }
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean isEmpty()
        {
            return state == State.EMPTY;
        }

        public boolean isFailed()
        {
            return state == State.FAILED;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isReading()
        {
            return state == State.READING;
        }

        public boolean isWriting()
        {
            return state == State.WRITING;
        }

        public boolean isRunning()
        {
            // True while either transfer is under way. PENDING, DONE, EMPTY, FAILED and CANCELLED
            // all count as not running.
            return isReading() || isWriting();
        }
    }
}
