/*
 * Holds an ordered list of audio tracks with a cursor, and works out from the shuffle and repeat
 * modes which track comes next or before. PlaylistExpander collects tracks from string arrays. It
 * fetches any M3U entries over HTTP and splices in the tracks they list, then build copies its
 * fields onto a new Playlist. PlaylistLoader writes a Playlist, with its modes, cursor and
 * shuffled order, to a JSON file in app-private storage and reads it back, stamped with the save
 * time. Both helpers keep a volatile LoaderState that moves from PENDING to RUNNING and then to
 * DONE, FAILED or CANCELLED, and cancel may come from another thread.
 */
package com.brameto.laguiklimoffline;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor (the current index) and the shuffle and repeat modes
 * that decide where the cursor goes next. The screen and AudioService may share one instance, so
 * it is only changed on the main thread.
 */
public class Playlist {

    /**
     * SEQUENTIAL plays tracks by index; SHUFFLE plays them in the order array that shuffle draws.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Read by next and previous: OFF stops at either end, ONE_TRACK replays a track only when it
     * ended by itself, and ALL_TRACKS wraps around.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * AUTOMATIC playlists are expanded again when the screen refreshes them.
     */
    public enum ExpansionMode {
        AUTOMATIC,
        MANUAL
    }

    /**
     * MANUAL is the user pressing next; TRACK_ENDED is the player finishing a track, the only
     * case in which ONE_TRACK repeats it.
     */
    public enum TrackAdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /**
     * One unseeded generator shared by every playlist's shuffle, so play orders differ from run to
     * run.
     */
    private static final Random RANDOM = new Random();

    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String coverImage;
    /**
     * Asset folder of the tracks; asset paths are folder + "/" + uri when it is set.
     */
    public String folder;
    public String ownerClassName;
    public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Saved and restored with the playlist; PlaylistAdapter reads it to choose the pause, resume
     * or play entries for the current row.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * The shuffled play order as track indexes. Used only while shuffleMode is SHUFFLE.
     */
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex keeps it either -1 or a valid index.
     */
    private int currentIndex = -1;

    /**
     * Playlists are shared between the screen and the service without locks, so callers that
     * change one must be on the main thread.
     */
    static void checkState() {
        // A thread without a Looper gets null here, which never equals the main looper, so such
        // threads throw too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are changed on the main thread only");
        }
    }

    /**
     * Decides by extension alone, case-insensitively and ignoring any query string:
     * "Live.M3U8?x=1" gives true, "list.m3u.txt" gives false, and null gives false.
     */
    static boolean isPlaylistFile(String uri) {
        if (uri == null) {
            return false;
        }
        // A fixed locale keeps the lowercasing the same on every device, whatever the user's
        // language.
        String path = uri.toLowerCase(Locale.US);
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.endsWith(".m3u") || path.endsWith(".m3u8");
    }

    /**
     * True when an entry of the arrays is itself a playlist, whose tracks are known only once it
     * is fetched and expanded.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            // An entry with no matching type string is passed to AudioItem.Type.parse as null,
            // together with its file; an empty files array gives false.
            if (AudioItem.Type.parse(i < types.length ? types[i] : null, files[i]) == AudioItem.Type.PLAYLIST) {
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
        // Indexes out of range, including -1, give null instead of throwing; getCurrentItem and
        // getTrackUri rely on this.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any other value is ignored: with 3 tracks, setCurrentIndex(3) leaves the cursor where it
        // was. The shuffled order is not redrawn, so the new track keeps its place in it.
        if (isValidIndex(index) || index == -1) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, so asking about position -1 while no track is current gives
        // false.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with AudioItem.matches, not identity, and the first match wins when tracks
            // repeat.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact, case-sensitive comparison of uris; the first duplicate wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasSameId(Playlist other) {
        // Two playlists that both lack an id are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Same tracks at the same indexes.
     */
    public boolean sameContents(Playlist other) {
        // Sizes are compared first, so the loop below can index other.items without going out of
        // bounds.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same tracks that would also play in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        // playOrder may draw a shuffled order on either side when one is missing or stale. Two
        // shuffled playlists therefore match only if their drawn orders happen to be equal.
        // Sequential playlists of the same contents always match.
        return sameContents(other) && Arrays.equals(playOrder(), other.playOrder());
    }

    /**
     * Draws a new play order. The current track goes first, so shuffling never jumps away from
     * what is playing.
     */
    public void shuffle() {
        // Works whatever the shuffleMode; with no tracks the order becomes an empty array.
        int[] shuffled = new int[items.size()];
        for (int i = 0; i < shuffled.length; i++) {
            shuffled[i] = i;
        }
        // Fisher-Yates: each step swaps position i with a random j in 0..i, so every permutation
        // is equally likely.
        for (int i = shuffled.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = swap;
        }
        // The current track swaps places with whatever landed first. Example: order [2,0,1] with
        // current track 1 becomes [1,0,2].
        if (isValidIndex(currentIndex)) {
            for (int i = 0; i < shuffled.length; i++) {
                if (shuffled[i] == currentIndex) {
                    shuffled[i] = shuffled[0];
                    shuffled[0] = currentIndex;
                    break;
                }
            }
        }
        order = shuffled;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Redraws lazily when there is no order yet or its length no longer matches the
            // tracks, for example an order loaded for 4 tracks when 5 are present.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        // A fresh identity array on every call, so callers may keep it without it changing.
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    private static int positionOf(int index, int[] order) {
        // A linear search; it gives -1 when the index is not in the order, as happens for a cursor
        // of -1.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor to the next track of the play order. Returns false, leaving the cursor
     * where it is, when there is none: an empty playlist, or the last track with repeat not
     * ALL_TRACKS. With no current track it goes to the first.
     */
    public boolean next(TrackAdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        int[] playOrder = playOrder();
        // Example: with order [2,0,1], current track 0 is at position 1, so next moves to track 1.
        // From track 1, the last in the order, it wraps to track 2 only with ALL_TRACKS.
        int position = positionOf(currentIndex, playOrder);
        if (position < 0) {
            // With no current track, play starts at the head of the play order, which under
            // shuffle need not be index 0.
            currentIndex = playOrder[0];
        } else if (reason == TrackAdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            // The cursor stays, and the same track plays again.
        } else if (position + 1 < playOrder.length) {
            currentIndex = playOrder[position + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder[0];
        } else {
            // The cursor stays on the last track of the order.
            return false;
        }
        return true;
    }

    /**
     * The mirror of next: the first track goes back to the last only with ALL_TRACKS.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] playOrder = playOrder();
        int position = positionOf(currentIndex, playOrder);
        if (position < 0) {
            // As in next, having no current track starts at the head of the order, not at its end.
            currentIndex = playOrder[0];
        } else if (position > 0) {
            currentIndex = playOrder[position - 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // With ALL_TRACKS the first track of the order wraps to the last.
            currentIndex = playOrder[playOrder.length - 1];
        } else {
            return false;
        }
        return true;
    }

    /**
     * Builds playlists: straight from the four track arrays (fromResources), or by expanding
     * entries that are playlists themselves (expand), which fetches them. A running expansion can
     * be cancelled from another thread.
     */
    public static class PlaylistExpander {
        /**
         * These public fields are set by the caller and copied unchanged onto the Playlist by
         * build.
         */
        public String id;
        public String title;
        public String description;
        public String author;
        public String category;
        public String coverImage;
        public String folder;
        public String ownerClassName;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Collects tracks across fromResources and expand calls, in the order the calls were made.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile, so a cancel from another thread is seen by the expand loop before its next
         * entry.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the arrays' entries as they are, without fetching anything.
         */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            // The files array sets the number of tracks; shorter titles, descriptions or types
            // arrays are filled in by at.
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                // Playlist entries are added as single items of type PLAYLIST and are not fetched;
                // this method neither reads nor changes state.
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.parse(at(types, i), files[i])));
            }
            return this;
        }

        private static String at(String[] values, int index) {
            // A missing or short array gives an empty string, so a titles array shorter than files
            // leaves the later tracks untitled instead of throwing.
            return values != null && index < values.length ? values[index] : "";
        }

        /**
         * Adds the entries, replacing each playlist entry by the tracks it lists. A playlist that
         * cannot be fetched fails the whole expansion, and build then returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Runs at most once: a second call, or a call after cancel, adds nothing and returns
            // at once.
            if (state != PlaylistLoader.LoaderState.PENDING) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            // Cancellation is checked before each entry, so a fetch already under way still
            // finishes and its tracks are still added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.parse(at(trackTypes, i), files[i]);
                if (type != AudioItem.Type.PLAYLIST) {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    continue;
                }
                try {
                    // The fetched tracks take the playlist entry's place in the order, and the
                    // entry's title becomes the fallback name for tracks that have none.
                    items.addAll(readM3u(files[i], at(titles, i), at(descriptions, i)));
                } catch (IOException e) {
                    e.printStackTrace();
                    // Tracks gathered so far stay in items, but build now returns null. This
                    // FAILED state replaces a CANCELLED one set during the fetch.
                    state = PlaylistLoader.LoaderState.FAILED;
                    return this;
                }
            }
            // Only a run that was not cancelled becomes DONE. A cancelled expander keeps its
            // partial items, and build still returns them.
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        /**
         * An #EXTINF length of -1 marks a live stream. Entries without #EXTINF take the playlist
         * entry's title with their number.
         */
        static List<AudioItem> readM3u(String url, String title, String description) throws IOException {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            // Blocking network I/O, which Android does not allow on the main thread, so expand has
            // to run on a worker thread.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Each of the connect and read timeouts is 15 seconds, so one stalled fetch can hold
            // the expansion for about 30 seconds.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status outside 200..299, such as 404, fails the fetch with an IOException.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                // Decoded as UTF-8 whatever the response headers say.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String entryTitle = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The length is the text between "#EXTINF:" (8 characters) and the first
                        // comma. Example: "#EXTINF:-1,Radio" gives length "-1" and title "Radio".
                        String length = comma > 0 ? line.substring(8, comma).trim() : line.substring(8).trim();
                        // Any length starting with "-1", such as "-1.0", marks the next entry as a
                        // live stream.
                        live = length.startsWith("-1");
                        // Without a comma there is no title, and the fallback name is used.
                        entryTitle = comma > 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative entries are resolved against the playlist's own URL, so a bare
                        // file name points into the playlist's directory.
                        String trackUrl = new URL(new URL(url), line).toString();
                        if (entryTitle == null || entryTitle.length() == 0) {
                            // Numbering counts the tracks already read: with title "Mix" and two
                            // tracks read, the next untitled one is "Mix 3".
                            entryTitle = title + " " + (tracks.size() + 1);
                        }
                        tracks.add(new AudioItem(trackUrl, entryTitle, description, live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.REMOTE));
                        // Reset so that an #EXTINF line applies only to the URI line that follows
                        // it.
                        entryTitle = null;
                        live = false;
                    }
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            return tracks;
        }

        /**
         * Returns null when the expansion failed.
         */
        public Playlist build() {
            // Pending and cancelled expanders still build, with whatever items they hold.
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.coverImage = coverImage;
            playlist.folder = folder;
            playlist.ownerClassName = ownerClassName;
            playlist.expansionMode = expansionMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The new playlist gets the same AudioItem objects, not copies. Its cursor starts at
            // -1 and it has no shuffled order yet.
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            // Overwrites any state, including DONE or FAILED, and may be called from any thread.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files and reads it back, with the time it was
     * saved, which the managers compare with their maximum age.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Set to CANCELLED from the main thread while a load runs on a worker thread.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * Milliseconds since the epoch: set by save from the clock and by load from the file.
         */
        long timestamp;
        /**
         * The playlist that save writes and that a successful load replaces.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException and an unreadable one IOException; both
         * leave the loader FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel made before this call is overwritten; only a cancel that arrives during the
            // load survives it.
            state = LoaderState.RUNNING;
            try {
                // Reads from the app's private files directory, where save writes with the same
                // filename.
                FileInputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    copy(in, bytes);
                } finally {
                    in.close();
                }
                // The whole file is held in memory and decoded as UTF-8, to match what save
                // writes.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                // Read through now, so a file that lacks a field fails the load, not getPlaylist.
                playlist = read(json);
            } catch (IOException e) {
                failUnlessCancelled();
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                failUnlessCancelled();
                throw new IOException("Unreadable playlist file " + filename, e);
            }
            // A cancel during the load leaves state CANCELLED, so getPlaylist returns null even
            // though the file was read.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        private void failUnlessCancelled() {
            // A cancelled load stays CANCELLED even when it then fails, so callers see it as
            // cancelled and not as failed.
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FAILED;
            }
        }

        private static void copy(InputStream in, ByteArrayOutputStream out) throws IOException {
            // Copies in 8 KB chunks until read reports the end of the stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }

        /**
         * The playlist that load read, or null when nothing was read.
         */
        public Playlist getPlaylist(Context context) {
            return state == LoaderState.DONE ? playlist : null;
        }

        private static Playlist read(JSONObject json) throws JSONException {
            Playlist loaded = new Playlist();
            // optString with a null fallback makes these text fields optional. The mode names,
            // every track field and currentIndex are read with get methods and throw JSONException
            // when absent.
            loaded.id = json.optString("id", null);
            loaded.title = json.optString("title", null);
            loaded.description = json.optString("description", null);
            loaded.author = json.optString("author", null);
            loaded.category = json.optString("category", null);
            loaded.coverImage = json.optString("coverImage", null);
            loaded.folder = json.optString("folder", null);
            loaded.ownerClassName = json.optString("ownerClassName", null);
            loaded.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
            loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            loaded.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"), track.getString("description"), AudioItem.Type.valueOf(track.getString("type")));
                item.artist = track.getString("artist");
                item.album = track.getString("album");
                item.year = track.getString("year");
                loaded.items.add(item);
            }
            // The order is optional; save writes one only once a shuffle has been drawn.
            JSONArray order = json.optJSONArray("order");
            if (order != null) {
                // Its length is not checked against the tracks here; playOrder redraws the order
                // when the lengths differ.
                loaded.order = new int[order.length()];
                for (int i = 0; i < order.length(); i++) {
                    loaded.order[i] = order.getInt(i);
                }
            }
            // Set after the tracks are added, because setCurrentIndex rejects indexes past the
            // list. A stored 5 with 3 tracks leaves the cursor at -1.
            loaded.setCurrentIndex(json.getInt("currentIndex"));
            return loaded;
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            // Needs the constructor that took a playlist, since every field below is read from it.
            state = LoaderState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                // The timestamp is set before writing, so it also changes when the write then
                // fails.
                timestamp = System.currentTimeMillis();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("category", playlist.category);
                out.put("coverImage", playlist.coverImage);
                out.put("folder", playlist.folder);
                out.put("ownerClassName", playlist.ownerClassName);
                out.put("expansionMode", playlist.expansionMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("playerState", playlist.playerState.name());
                // Reads the private currentIndex and order directly, as read does, since a nested
                // class may.
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                out.put("items", tracks);
                if (playlist.order != null) {
                    JSONArray order = new JSONArray();
                    for (int index : playlist.order) {
                        order.put(index);
                    }
                    out.put("order", order);
                }
                // MODE_PRIVATE replaces any existing file of that name and keeps it readable only
                // by this app.
                FileOutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                // Unlike load, save ends as DONE even if a cancel arrived while it ran.
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Playlist could not be written", e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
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
