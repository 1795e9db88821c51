/*
 * Keeps tracks as rows with a current row index and repeat and play modes. next and previous walk
 * a play order: either the row indexes in sequence or a cached shuffled permutation of them.
 * PlaylistExpander builds a playlist from parallel string arrays and fetches the RSS for feed
 * entries on the calling thread; another thread can cancel it, which disconnects the request in
 * flight. PlaylistStore writes a playlist and its save time to a private JSON file and rebuilds
 * it. Both helpers track progress in a volatile state and never replace CANCELLED with a success
 * state.
 */
package com.valterio.alanwalker.offline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a repeat mode and a play mode. In SHUFFLE mode
 * the tracks play in a shuffled order while the rows keep theirs.
 */
public class Playlist {

    /**
     * Read only by next, and only when a track ends on its own (Trigger.AUTOMATIC).
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    /** How the playlist came about; the screens build theirs from their resource arrays. */
    public enum Type { AUTOMATIC }

    /** What moves the playlist on: the user, or the end of a track. */
    public enum Trigger { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    public String description;
    public String genre;
    public String author;
    public String artwork;
    /** The assets folder that holds the asset tracks. */
    public String folder;
    /** The screen that shows this playlist. */
    public String activityClassName;
    public Type type = Type.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Holds the list passed to the constructor without copying it; build passes it a fresh copy.
     */
    private final List<AudioItem> items;
    /** The shuffled play order as row indexes; made on the first use of SHUFFLE. */
    private List<Integer> shuffleOrder;
    /**
     * -1 means no current track; next then starts at the first track in play order and previous at
     * the last.
     */
    private int currentIndex = -1;

    /**
     * Package-private, so only the builder and the store create playlists.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Any index out of range, including -1, yields null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.fileUri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // Guards against -1 so that "no current track" never matches itself.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        // Returns the first matching row, so duplicate tracks always resolve to the earlier row.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfFile(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.equal(items.get(i).fileUri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Row indexes in the order they play. */
    private List<Integer> playOrder() {
        if (playMode == PlayMode.SHUFFLE) {
            // A new permutation is made when none exists yet or its length no longer matches the
            // rows; otherwise the same one is reused, so next and previous stay consistent.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Sequential play builds a fresh identity order each call, such as [0, 1, 2] for three
        // rows.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track. At the end of a track ONE_TRACK repeats it, and after the last one
     * ALL_TRACKS starts again while OFF stops, which returns -1. The user always moves on, past the
     * last track to the first.
     */
    public int next(Trigger trigger) {
        if (items.isEmpty()) {
            return -1;
        }
        // ONE_TRACK repeats only when a track ends on its own with a real current track; a user
        // skip falls through to a normal move.
        if (trigger == Trigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        // With order [2, 0, 1] and current row 0, indexOf gives 1 and the next row is order[2] =
        // 1; with current -1, indexOf gives -1 and position 0 picks order[0] = 2.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // On stopping, -1 is returned and currentIndex keeps the last row.
            if (trigger == Trigger.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            // With order [2, 0, 1] and current row 1, position 3 wraps to 0, so row 2 follows.
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /** Moves to the track before the current one, from the first to the last. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        List<Integer> order = playOrder();
        // With current -1 this gives -2, so the else branch wraps to the last entry in play order.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /** Makes a new play order; the rows keep their order. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Only the index list is permuted, so row numbers stay valid for getItem and the saved
        // currentIndex.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** The same playlist, perhaps rebuilt: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, even against another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same rows and the same current track. */
    public boolean matches(Playlist other) {
        if (other == this) {
            return true;
        }
        // Repeat mode, play mode and titles are not compared; only the id, the row count, the
        // current row and each row's item are.
        if (!isSamePlaylist(other) || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks play in the same order in both playlists. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        // Calling playOrder can create a shuffled order for either playlist as a side effect; a
        // shuffled playlist and a sequential one match only when their tracks line up position by
        // position.
        List<Integer> order = playOrder();
        List<Integer> otherOrder = other.playOrder();
        for (int i = 0; i < order.size(); i++) {
            if (!items.get(order.get(i)).isSameAs(other.items.get(otherOrder.get(i)))) {
                return false;
            }
        }
        return true;
    }

    /** True when the arrays hold a feed at an http(s) address, which must be fetched to expand. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // The arrays are paired by index up to the shorter length; any extra entries are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.FEED
                    && (files[i].startsWith("http://") || files[i].startsWith("https://"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen hands a rebuilt playlist to the service. Playlists keep no shared
     * state, so there is nothing to prepare.
     */
    public static void beginSync() {
    }

    /**
     * Builds a playlist from the track arrays, fetching each feed entry's RSS and adding its items
     * that have an audio enclosure.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until the first addTracks, RUNNING while tracks are read, then DONE, FAILED or
         * CANCELLED, which stay put.
         */
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public String id;
        public String title;
        public String description;
        public String genre;
        public String author;
        public String artwork;
        /**
         * Asset tracks are looked up in "audio" unless the caller sets another folder.
         */
        public String folder = "audio";
        public String activityClassName;
        public Type type = Type.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public PlayMode playMode = PlayMode.SEQUENTIAL;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so a cancel from another thread is seen by the loops in addTracks and
         * parseFeed.
         */
        private volatile State state = State.PENDING;
        /**
         * Holds the feed request in flight so cancel can disconnect it; it is null between
         * requests.
         */
        private volatile HttpURLConnection connection;

        /** The screens' form: the tracks come later from addTracks. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            // The four arrays are read by index, so entry i of each describes the same track.
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a PENDING expander starts. After a first call ends in DONE the loop condition
            // is false, so a later call adds no tracks.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                // A missing type is passed to fromName as null; missing titles and descriptions
                // become "".
                AudioItem.Type itemType = AudioItem.Type.fromName(i < types.length ? types[i] : null);
                if (itemType == AudioItem.Type.FEED) {
                    try {
                        // Feed items are appended in feed order at this row's position, so one
                        // entry can add many tracks.
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // Keeps CANCELLED when the failure came from a cancel's disconnect.
                        if (state == State.RUNNING) {
                            state = State.FAILED;
                        }
                    } catch (RuntimeException e) {
                        // cancel() disconnects from another thread, which can break the request this way.
                        if (state != State.CANCELLED) {
                            // Runtime errors unrelated to a cancel are passed on to the caller.
                            throw e;
                        }
                    }
                } else {
                    // Every non-feed entry adds exactly one track, using its file string as the
                    // URI.
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                            i < descriptions.length ? descriptions[i] : "", itemType));
                }
            }
            if (state == State.RUNNING) {
                // DONE is reached only when no feed failed and nothing was cancelled.
                state = State.DONE;
            }
            return this;
        }

        /** The playlist, or null when a feed could not be read. */
        public Playlist build() {
            // Only FAILED gives null; a cancelled or never-run expander still builds a playlist
            // from the tracks gathered so far, which may be none.
            if (state == State.FAILED) {
                return null;
            }
            // The copy keeps any later change to the builder's list out of the built playlist.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.genre = genre;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.folder = folder;
            playlist.activityClassName = activityClassName;
            playlist.type = type;
            playlist.repeatMode = repeatMode;
            playlist.playMode = playMode;
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            // State is set before disconnecting, so the exception the disconnect causes finds
            // CANCELLED and is swallowed.
            state = State.CANCELLED;
            // Read once into a local because readFeed can clear the field at the same moment.
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            // Cast to HttpURLConnection, so the feed address is expected to be http or https.
            HttpURLConnection feed = (HttpURLConnection) new URL(url).openConnection();
            // Published before the request starts, so a cancel can break a blocking connect or
            // read.
            connection = feed;
            try {
                // getResponseCode sends the request; a status of 400 or above becomes an
                // IOException and so FAILED.
                if (feed.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + feed.getResponseCode() + " for " + url);
                }
                InputStream in = feed.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the feed's own encoding.
                parser.setInput(in, null);
                parseFeed(parser);
                in.close();
            } finally {
                // Cleared before disconnecting so a later cancel does not act on a finished
                // request.
                connection = null;
                feed.disconnect();
            }
        }

        /**
         * Reads one FILE track per item with an audio enclosure.
         */
        private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            boolean inItem = false;
            String itemTitle = "";
            String itemDescription = "";
            String enclosure = null;
            // The state is checked at each event, so a cancel stops parsing between events; items
            // read before that stay in the list.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && state == State.RUNNING;
                    event = parser.next()) {
                // getName is null for text events, and those match none of the branches below.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        // Each new item starts with its fields reset, so nothing carries over from
                        // the previous one.
                        inItem = true;
                        itemTitle = "";
                        itemDescription = "";
                        enclosure = null;
                    } else if (inItem) {
                        if ("title".equals(name)) {
                            // nextText moves to the closing title tag, so the loop's next()
                            // resumes after it.
                            itemTitle = parser.nextText().trim();
                        } else if ("description".equals(name)) {
                            itemDescription = parser.nextText().trim();
                        } else if ("enclosure".equals(name)) {
                            String enclosureType = parser.getAttributeValue(null, "type");
                            // For example, type "audio/mpeg" is kept and "video/mp4" ignored; if
                            // an item has several audio enclosures, the last one wins.
                            if (enclosureType != null && enclosureType.startsWith("audio/")) {
                                enclosure = parser.getAttributeValue(null, "url");
                            }
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    inItem = false;
                    // Items without an audio enclosure add no track.
                    if (enclosure != null) {
                        items.add(new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.Type.FILE));
                    }
                }
            }
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder with the time it was saved, and
     * reads one back.
     */
    public static class PlaylistStore {
        /**
         * IDLE until save or load; DONE, FAILED and CANCELLED are the outcomes.
         */
        public enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED; save and load then leave it as
         * it is when they finish.
         */
        public volatile State state = State.IDLE;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set by the constructor for saving, or replaced by a successful load.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public void save(Context context, String fileName) throws IOException {
            state = State.SAVING;
            // The timestamp is taken when saving starts and is written into the file.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                // JSONObject.put with a null value removes the key, so a null field is left out
                // and text() reads it back as null.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("genre", playlist.genre);
                json.put("author", playlist.author);
                json.put("artwork", playlist.artwork);
                json.put("folder", playlist.folder);
                json.put("activityClassName", playlist.activityClassName);
                json.put("type", playlist.type.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("playMode", playlist.playMode.name());
                json.put("playerState", playlist.playerState.name());
                // The nested class reads the private index directly; restoring it brings back the
                // same current row.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("fileUri", item.fileUri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("type", item.type.name());
                    items.put(entry);
                }
                json.put("items", items);
                // MODE_PRIVATE replaces any earlier file of the same name.
                Writer out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
                try {
                    out.write(json.toString());
                } finally {
                    out.close();
                }
                // A cancel set while writing is kept even though the file was written.
                if (state == State.SAVING) {
                    state = State.DONE;
                }
            } catch (JSONException | IOException e) {
                state = State.FAILED;
                // A JSONException is wrapped, so callers handle a single IOException type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** Throws FileNotFoundException for a missing file and IOException for an unreadable one. */
        public void load(Context context, String fileName) throws IOException {
            state = State.LOADING;
            StringBuilder text = new StringBuilder();
            // A missing file throws FileNotFoundException here, before any parsing.
            BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
            try {
                // Line breaks are dropped, which JSON allows; save writes it all on one line
                // anyway.
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    text.append(line);
                }
            } finally {
                in.close();
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                JSONArray entries = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    AudioItem item = new AudioItem(text(entry, "fileUri"), text(entry, "title"),
                            text(entry, "description"), AudioItem.Type.valueOf(entry.getString("type")));
                    item.artist = text(entry, "artist");
                    item.album = text(entry, "album");
                    item.year = text(entry, "year");
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = text(json, "id");
                loaded.title = text(json, "title");
                loaded.description = text(json, "description");
                loaded.genre = text(json, "genre");
                loaded.author = text(json, "author");
                loaded.artwork = text(json, "artwork");
                loaded.folder = text(json, "folder");
                loaded.activityClassName = text(json, "activityClassName");
                loaded.type = Type.valueOf(json.getString("type"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.playMode = PlayMode.valueOf(json.getString("playMode"));
                loaded.playerState = AudioService.State.valueOf(json.getString("playerState"));
                // The index is restored as saved and is not checked against the row count.
                loaded.currentIndex = json.getInt("currentIndex");
                timestamp = json.getLong("timestamp");
                // The stored playlist is replaced only after the whole file parsed, so a failed
                // load keeps the previous one.
                playlist = loaded;
                if (state == State.LOADING) {
                    state = State.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist " + fileName, e);
            }
        }

        /** The playlist that was loaded. */
        public Playlist toPlaylist(Context context) {
            // Returns whichever playlist is held: the loaded one, the one given for saving, or
            // null when neither exists.
            return playlist;
        }

        /** A missing value (JSON null) reads back as null. */
        private static String text(JSONObject json, String key) {
            // isNull is true both for a missing key and for JSON null; other values, numbers
            // included, are read as strings.
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
