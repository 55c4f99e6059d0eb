package com.melsano.blackpink;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current index, the shuffle and repeat settings and the player
 * state. The list order never changes: shuffling makes a separate play order that next() and
 * previous() follow while playMode is SHUFFLE, so list positions stay valid for the screens.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    /** Sequential or shuffled play order; the names are stored in preferences (PLAYLIST_MODE) */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** The names are stored in preferences (REPEAT_MODE) */
    public enum RepeatMode {
        OFF,            // stop after the last track
        ONE_TRACK,      // play the current track again when it ends
        ALL_TRACKS      // go back to the first track after the last
    }

    /** When the playlist is expanded again: automatically, once its saved copy is stale */
    public enum UpdateMode {
        AUTOMATIC
    }

    /** Why the playlist advances */
    public enum AdvanceType {
        MANUAL,         // the user asked for the next track
        AUTOMATIC       // the current track ended
    }

    /** Playlist id: the part of the playlist path after the folder */
    public String id;
    /** Asset sub-folder of the asset tracks; null or "" for none */
    public String folder;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public ShuffleMode playMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Class name of the screen that owns the playlist */
    public String ownerClassName;
    /** Player state saved with the list */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * The list order is fixed once built; add() is the only way in, and it drops any shuffle
     * order.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track: before anything is chosen, or after the last track with repeat
     * OFF.
     */
    private int currentIndex = -1;
    /** Shuffled play order (list indexes), made by shuffle(); null until then */
    private int[] shuffleOrder;

    Playlist(String id, String folder) {
        this.id = id;
        this.folder = folder;
    }

    /**
     * True when the track arrays hold an entry that must be expanded (a podcast feed), so the
     * playlist is built by the playlist manager rather than on the spot.
     */
    public static boolean isExpandable(Context ctx, int typesArrayRes, int filesArrayRes) {
        Resources resources = ctx.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Stops at the shorter array, so a type with no matching file is ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromString(types[i]) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a playlist is compared with the service's one. A playlist is only changed by
     * the thread that holds it, so there is no shared state to check.
     */
    public static void verifyState() {
    }

    void add(AudioItem item) {
        items.add(item);
        // The old order would lack the new track; getPlayOrder() makes a new one when next asked.
        shuffleOrder = null;
    }

    public int size() {
        return items.size();
    }

    /** Returns the track at the index, or null when the index is out of range */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** Returns the current track, or null when there is none */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Returns the current index, -1 when there is none */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes the track at the index current; an index out of range leaves no current track */
    public void setCurrentIndex(int index) {
        // Keeps currentIndex either -1 or a valid list index; tracks are only ever added, so a
        // valid index stays valid.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps "no current track" from matching an index of -1.
        return index != -1 && index == currentIndex;
    }

    /** Returns the audio cache key (the uri) of the track at the index, or null */
    public String getTrackKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Returns the index of this very item, -1 when it is not in the list */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares references, not contents, so an equal but separate item gives -1.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** Returns the index of the first track with the uri, -1 when there is none */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first track
            // without one.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order (the shuffled order while playMode is SHUFFLE).
     * With ONE_TRACK, an AUTOMATIC advance keeps the current track; a MANUAL one moves on like
     * ALL_TRACKS. After the last track ALL_TRACKS and ONE_TRACK wrap to the first, while OFF
     * leaves no current track (index -1): the playlist has ended. From no current track, next()
     * starts at the first track.
     */
    public void next(AdvanceType type) {
        int count = items.size();
        if (count == 0) {
            currentIndex = -1;
            return;
        }
        // Only an automatic advance repeats the track; with no current track it falls through and
        // starts at the first.
        if (repeatMode == RepeatMode.ONE_TRACK && type == AdvanceType.AUTOMATIC && currentIndex != -1) {
            return;
        }
        // Steps by play position, not list index: in SHUFFLE with order [2, 0, 1] and current
        // index 2, position 0 + 1 = 1 gives index 0.
        int position = currentIndex == -1 ? 0 : playPosition(currentIndex) + 1;
        // Past the last play position, OFF ends the playlist and the other modes wrap to position
        // 0.
        if (position >= count) {
            if (repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = indexAtPlayPosition(position);
    }

    /**
     * Moves to the previous track in play order. Before the first track ALL_TRACKS and ONE_TRACK
     * wrap to the last, while OFF stays on the first. From no current track (after the end),
     * previous() goes to the last track.
     */
    public void previous() {
        int count = items.size();
        if (count == 0) {
            currentIndex = -1;
            return;
        }
        // From no current track the position is count - 1, the last one; with 3 tracks, position
        // 2.
        int position = (currentIndex == -1 ? count : playPosition(currentIndex)) - 1;
        if (position < 0) {
            // OFF stays on the first track rather than ending the playlist.
            position = repeatMode == RepeatMode.OFF ? 0 : count - 1;
        }
        currentIndex = indexAtPlayPosition(position);
    }

    /**
     * Makes a new random play order that starts with the current track, which stays current; the
     * list itself keeps its order.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is left out here and put first below, so it stays current at play
            // position 0.
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        // With no current track every index is shuffled and none is pinned to the front.
        if (currentIndex != -1) {
            order.add(0, currentIndex);
        }
        // Holds each list index exactly once, so its length equals size().
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /** Position of a list index in the play order */
    private int playPosition(int index) {
        int[] order = getPlayOrder();
        if (order == null) {
            // Sequential order: the play position is the list index.
            return index;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        // Only reached for an index outside the list, since the order holds every list index.
        return -1;
    }

    private int indexAtPlayPosition(int position) {
        int[] order = getPlayOrder();
        // The position must lie in 0..size() - 1; next() and previous() wrap it before calling.
        return order == null ? position : order[position];
    }

    /** The shuffled order while playMode is SHUFFLE (made on first use), null for sequential */
    private int[] getPlayOrder() {
        if (playMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        // A size mismatch also rebuilds the order, so it always covers the whole list.
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    /** Same playlist identity (same id); false for null */
    public boolean matches(Playlist other) {
        // Compares ids only; folder and tracks are ignored, and two null ids match.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * True when this is the argument or a copy of it that shares its track order: the same
     * playlist with the same tracks in the same list and play order.
     */
    public boolean isCopyOf(Playlist other) {
        if (other == this) {
            return true;
        }
        // Cheap checks come first, before comparing the tracks one by one.
        if (!matches(other) || other.items.size() != items.size() || playMode != other.playMode) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        // Sequential lists need no order check; in SHUFFLE this call makes the order of either
        // playlist that has none yet, and the two orders must then be equal.
        return playMode != ShuffleMode.SHUFFLE || Arrays.equals(getPlayOrder(), other.getPlayOrder());
    }

    /** Identity test: the argument is this very playlist instance */
    public boolean sameAs(Object other) {
        return this == other;
    }

    /**
     * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types).
     * Podcast entries are expanded by build(): their feed is fetched and each episode becomes a
     * FILE track, so only the playlist manager builds an expandable playlist (off the main
     * thread); the screens build non-expandable ones, which never touch the network.
     */
    public static class PlaylistExpander {

        /**
         * Used for both connect and read, so each stalled step fails after 15 seconds.
         */
        private static final int TIMEOUT_MILLIS = 15000;
        /**
         * The word bounds stop a match inside a longer run of digits; "12345" gives no year.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        /** "<folder>/<id>", e.g. "Audio373069/playlist_841266_750743_373069" */
        public String path;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode playMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final List<String> files = new ArrayList<String>();
        private final List<String> titles = new ArrayList<String>();
        private final List<String> descriptions = new ArrayList<String>();
        private final List<String> types = new ArrayList<String>();
        /**
         * Volatile so a cancel() from another thread is seen by the loop in build().
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        /** The screens set path and the settings, then add tracks from their arrays */
        public PlaylistExpander(Context ctx) {
        }

        /** Starts from an existing playlist's id and asset folder (the playlist managers) */
        public PlaylistExpander(String id, String folder) {
            // Without a folder the path is the bare id; build() splits it again at the last '/'.
            path = TextUtils.isEmpty(folder) ? id : folder + "/" + id;
        }

        /** Appends the tracks of the four parallel array resources */
        public PlaylistExpander addTracks(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = ctx.getResources();
            return addTracks(resources.getStringArray(filesRes),
                    resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes),
                    resources.getStringArray(typesRes));
        }

        /** Appends the tracks of the four parallel arrays; they must have the same length */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Kept as parallel lists; build() reads all four at each files position, so the other
            // three must be at least as long.
            this.files.addAll(Arrays.asList(files));
            this.titles.addAll(Arrays.asList(titles));
            this.descriptions.addAll(Arrays.asList(descriptions));
            this.types.addAll(Arrays.asList(types));
            return this;
        }

        /**
         * Creates the playlist, fetching the feed of each podcast entry over HTTP. A feed that
         * cannot be read adds no tracks. Returns null when cancelled.
         */
        public Playlist build() {
            // A cancel before build() starts wins: nothing is built and the state stays CANCELLED.
            if (state == PlaylistLoader.LoadState.CANCELLED) {
                return null;
            }
            state = PlaylistLoader.LoadState.RUNNING;

            String id = path;
            String folder = null;
            // Splits at the last '/', so "a/b/c" gives folder "a/b" and id "c"; with no slash the
            // folder stays null.
            int slash = path != null ? path.lastIndexOf('/') : -1;
            if (slash != -1) {
                folder = path.substring(0, slash);
                id = path.substring(slash + 1);
            }
            Playlist playlist = new Playlist(id, folder);
            playlist.updateMode = updateMode;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;

            for (int i = 0; i < files.size(); i++) {
                // Checked between entries, so a cancel stops before the next feed is fetched.
                if (isCancelled()) {
                    return null;
                }
                AudioItem.Type type = AudioItem.Type.fromString(types.get(i));
                if (type == AudioItem.Type.PODCAST) {
                    try {
                        addEpisodes(playlist, files.get(i));
                    } catch (IOException | XmlPullParserException e) {
                        Log.w(TAG, "Cannot read feed " + files.get(i), e);
                    }
                } else {
                    playlist.add(new AudioItem(titles.get(i), descriptions.get(i), files.get(i), type));
                }
            }

            // A cancel during the last feed still returns null rather than a partial playlist.
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.LoadState.FINISHED;
            return playlist;
        }

        /**
         * Reads an RSS feed and adds each <item> that has an <enclosure url=...> as a FILE track
         * with the item's title and description; the channel title becomes the album, the
         * author the artist and the year of the publication date the year.
         */
        private void addEpisodes(Playlist playlist, String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                int code = connection.getResponseCode();
                // Anything but 200 becomes an IOException, which build() logs and skips.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // Prefixed names such as itunes:author are matched as written
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(in, null);

                String channelTitle = null;
                String channelAuthor = null;
                boolean inItem = false;
                String title = null, description = null, url = null, author = null, date = null;
                int event = parser.getEventType();
                // Cancel is also checked per parser event, so a long feed stops partway; episodes
                // already added stay.
                while (event != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            inItem = true;
                            // Reset at each item so one item's fields never carry into the next.
                            title = description = url = author = date = null;
                        } else if (inItem) {
                            if ("title".equals(name)) {
                                // nextText() leaves the parser on the title's END_TAG; the next()
                                // at the loop's end moves past it.
                                title = parser.nextText();
                            } else if ("description".equals(name)) {
                                description = parser.nextText();
                            } else if ("enclosure".equals(name)) {
                                // The url is an attribute of the enclosure element, so no text is
                                // read here.
                                url = parser.getAttributeValue(null, "url");
                            } else if ("itunes:author".equals(name) || "author".equals(name)) {
                                author = parser.nextText();
                            } else if ("pubDate".equals(name)) {
                                date = parser.nextText();
                            }
                        } else if ("title".equals(name) && channelTitle == null) {
                            // Only the first title outside an item is kept; a later one does not
                            // replace it.
                            channelTitle = parser.nextText();
                        } else if ("itunes:author".equals(name)) {
                            // The channel author is the fallback artist, but only for items that
                            // end after it appears in the feed.
                            channelAuthor = parser.nextText();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        // Items without an enclosure url add no track.
                        if (!TextUtils.isEmpty(url)) {
                            AudioItem episode = new AudioItem(title, description, url, AudioItem.Type.FILE);
                            episode.album = channelTitle;
                            episode.artist = author != null ? author : channelAuthor;
                            Matcher year = date != null ? YEAR.matcher(date) : null;
                            // No pubDate, or no four-digit number in it, leaves the year null.
                            episode.year = year != null && year.find() ? year.group(1) : null;
                            playlist.add(episode);
                        }
                    }
                    event = parser.next();
                }
            } finally {
                connection.disconnect();
            }
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        /** Stops build() at the next track or feed item; may be called from another thread */
        public void cancel() {
            // The worker sees this at its next check; an HTTP read already under way is not
            // interrupted.
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files folder, with the time it was written, and loads
     * it back. The JSON holds the id, folder, settings, current index, player state and tracks.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /** Written from the main thread to cancel, read on the worker thread */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was written (epoch ms) */
        public long lastModifiedMillis;

        private Playlist playlist;

        /** For loading */
        public PlaylistLoader() {
        }

        /** For saving the playlist */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist file. Throws FileNotFoundException when it is missing and
         * IOException when it cannot be read; a file that is not a playlist leaves hasFailed().
         */
        public void load(Context ctx, String filename) throws IOException {
            // A cancel before load() starts reads nothing, and the state stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            String text;
            try {
                InputStream in = ctx.openFileInput(filename);
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    // save() writes UTF-8, so the text is decoded the same way.
                    text = out.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // Marked FAILED before rethrowing, so callers that only poll the state also see
                // it; a missing file arrives here as a FileNotFoundException.
                finish(LoadState.FAILED);
                throw e;
            }

            try {
                JSONObject json = new JSONObject(text);
                // The write time is required: a file without it counts as not a playlist.
                lastModifiedMillis = json.getLong("lastModifiedMillis");
                playlist = fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "Not a playlist: " + filename, e);
                playlist = null;
                finish(LoadState.FAILED);
                return;
            }
            finish(LoadState.FINISHED);
        }

        /** Returns the playlist that load() read, or null */
        public Playlist toPlaylist(Context ctx) {
            return playlist;
        }

        /** Writes the playlist with the current time as its write time */
        public void save(Context ctx, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                // Taken before writing and kept in the field, so the field matches the time stored
                // in the file.
                lastModifiedMillis = System.currentTimeMillis();
                byte[] bytes = toJson(playlist, lastModifiedMillis).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
            finish(LoadState.FINISHED);
        }

        /** Sets the end state, unless the loader was cancelled meanwhile */
        private void finish(LoadState end) {
            // A cancel from another thread is never overwritten by the end state.
            if (state != LoadState.CANCELLED) {
                state = end;
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist, long lastModifiedMillis) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("lastModifiedMillis", lastModifiedMillis);
            json.put("id", playlist.id);
            // JSONObject.put() with a null value removes the key, so a null folder, owner or enum
            // name is left out; fromJson reads absent keys as null or the defaults.
            json.put("folder", playlist.folder);
            json.put("updateMode", name(playlist.updateMode));
            json.put("playMode", name(playlist.playMode));
            json.put("repeatMode", name(playlist.repeatMode));
            json.put("ownerClassName", playlist.ownerClassName);
            // Stored as a list index, not a play position.
            json.put("currentIndex", playlist.currentIndex);
            json.put("playerState", name(playlist.playerState));
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("uri", item.uri);
                track.put("type", item.type.name());
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist(string(json, "id"), string(json, "folder"));
            if (json.has("updateMode")) {
                // A missing setting keeps the constructor default.
                playlist.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
            }
            if (json.has("playMode")) {
                playlist.playMode = ShuffleMode.valueOf(json.getString("playMode"));
            }
            if (json.has("repeatMode")) {
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            }
            if (json.has("playerState")) {
                playlist.playerState = AudioService.State.valueOf(json.getString("playerState"));
            }
            playlist.ownerClassName = string(json, "ownerClassName");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(string(track, "title"), string(track, "description"),
                        string(track, "uri"), AudioItem.Type.valueOf(track.getString("type")));
                item.artist = string(track, "artist");
                item.album = string(track, "album");
                item.year = string(track, "year");
                // add() clears the shuffle order, which is not saved, so a shuffled list gets a
                // new random order on first use.
                playlist.add(item);
            }
            // Set after the tracks are added so it can be checked against them; an index at or
            // beyond the track count becomes -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        private static String name(Enum<?> value) {
            return value != null ? value.name() : null;
        }

        /** The string value, or null when the key is missing */
        private static String string(JSONObject json, String key) {
            // isNull covers both a missing key and a JSON null, so neither turns into a string.
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
