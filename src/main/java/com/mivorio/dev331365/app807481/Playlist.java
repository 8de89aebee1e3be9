/*
 * Holds the track list behind a playback session and moves through it. next and previous map the
 * current item index to its place in the play order, step forward or back, wrap or stop according
 * to the repeat mode, and then map back to an index. Shuffling leaves the item list untouched and
 * adds a permutation of its indexes, drawn lazily while the order is SHUFFLE. PlaylistExpander
 * fills a list on a background thread, fetching RSS feeds and .pls or .m3u files, and can be
 * cancelled from another thread. PlaylistLoader writes the same fields to a private JSON file and
 * reads them back in two steps: open, then readPlaylist.
 */
package com.mivorio.dev331365.app807481;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks, with the current track, the play order and the repeat mode. Built by
 * a PlaylistExpander from the screen's resource arrays, saved and read back by a PlaylistLoader.
 */
public class Playlist {
    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** Why the playlist moves on: a user's request, or the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Created once by ensureInitialized and shared by every playlist; shuffle calls
     * ensureInitialized itself, so callers need not.
     */
    private static Random random;

    /**
     * The playlist's identity for isSamePlaylist; when it is null, no playlist counts as the same
     * one.
     */
    public final String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public String album;
    /** The asset folder of the playlist: the part of its id before the last '/'. */
    public final String folder;
    public String ownerClassName;
    public LoadMode loadMode;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public boolean shuffled;
    /**
     * Saved and restored with the playlist alongside currentIndex.
     */
    public int currentPosition;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** The resource arrays the playlist was built from. */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    /**
     * Kept in list order, since shuffling never reorders it; an index names the same item whatever
     * the play order.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; next then starts at play position 0 and previous returns false
     * unless repeating all tracks.
     */
    private int currentIndex = -1;
    /** The play order while shuffled: item indexes. */
    private int[] shuffleOrder;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        // lastIndexOf must be above 0, so an id with no slash, or with only a leading one, has no
        // folder: "music/intro.mp3" gives "music", while "/intro.mp3" gives null.
        folder = (id != null && id.lastIndexOf('/') > 0) ? id.substring(0, id.lastIndexOf('/')) : null;
    }

    /** Whether a screen's arrays name a podcast feed or a stream playlist to expand. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        // Walks both arrays in step up to the shorter length; an expandable type whose file is
        // empty does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (isExpandable(TrackType.parse(types[i])) && !files[i].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isExpandable(TrackType type) {
        return type == TrackType.PODCAST || type == TrackType.PLAYLIST;
    }

    /** Makes ready the random source that shuffling draws on. */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null rather than an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not checked against the size; getCurrentItem then returns null for an index out of
        // range.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with isSameAs rather than by reference, and returns the first match when
            // items repeat.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first item whose uri equals the argument; a null argument never matches.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the other playlist is this one, perhaps in another copy. */
    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, so two copies with different tracks or positions still count as the
        // same; a null id never matches, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** Whether o is this very object. */
    public boolean matches(Object o) {
        return o == this;
    }

    /** Whether the other playlist plays the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Needs item lists that are equal by List.equals, and so by the items' own equals, and
        // equal shuffle orders; two unshuffled playlists both have a null order and pass that
        // check.
        return other != null && other.items.equals(items) && Arrays.equals(shuffleOrder, other.shuffleOrder);
    }

    /** Draws a new play order, used while the order is SHUFFLE. */
    public void shuffle() {
        ensureInitialized();
        // Shuffles the indexes 0 to size-1 rather than the items, so items keep their places and
        // indexes stay stable.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
        // Set even for an empty playlist, whose order is then an empty array.
        shuffled = true;
    }

    private boolean isShuffling() {
        if (order == PlaylistOrder.SHUFFLE && shuffleOrder == null) {
            shuffle(); // a playlist set to shuffle draws its order when it has none
        }
        // The length check makes an order that no longer fits fall back to sequential play, for
        // example a restored order of 5 entries against 4 items, instead of pointing at items that
        // are not there.
        return order == PlaylistOrder.SHUFFLE && shuffleOrder != null && shuffleOrder.length == items.size();
    }

    /** The place of an item in the play order. */
    private int playPosition(int index) {
        if (isShuffling()) {
            // A linear search of the permutation for the item; -1 when it is absent, as it is for
            // currentIndex -1.
            for (int i = 0; i < shuffleOrder.length; i++) {
                if (shuffleOrder[i] == index) {
                    return i;
                }
            }
            return -1;
        }
        // In sequential order, a play position and an item index are the same number.
        return index;
    }

    private int itemAt(int position) {
        // The position must be in range; next and previous only pass values from 0 to size-1.
        return isShuffling() ? shuffleOrder[position] : position;
    }

    /**
     * Moves to the next track of the play order. At the end the playlist wraps round only when
     * repeating all tracks; a track that ends while repeating one track is played again.
     * Returns false when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only an automatic advance repeats: a manual next in ONE_TRACK moves on as in OFF.
        // Returning true with currentIndex unchanged tells the caller to play the same item again.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Sequential, 3 items, current index 2: the position becomes 3, which is past the end, so
        // OFF and ONE_TRACK return false and ALL_TRACKS wraps to index 0. With current -1 the
        // position is 0, the first track.
        int position = playPosition(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // Mapped back through the shuffle order: with order [2,0,1] and current index 0 (position
        // 1), next goes to position 2, which is item 1.
        currentIndex = itemAt(position);
        return true;
    }

    /** Moves to the previous track of the play order; before the first only when repeating all. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Current -1 gives position -2, so this returns false unless repeating all tracks, which
        // goes to the last track in play order. ONE_TRACK gets no special case here.
        int position = playPosition(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = itemAt(position);
        return true;
    }

    /**
     * Builds playlists: from a screen's resource arrays as they are (addTracks), or expanded, each
     * podcast feed and stream playlist fetched over HTTP and replaced by the items it lists.
     */
    public static class PlaylistExpander {
        /**
         * Null when made with the Context constructor; build then uses path as the playlist's id.
         */
        private final String id;
        /**
         * Replaced by the channel title when a podcast is expanded; description, link, author and
         * imageUrl are overwritten the same way by each later feed.
         */
        private String title;
        public String path;
        public String ownerClassName;
        public LoadMode loadMode;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String album;
        public boolean shuffled;
        public int currentIndex = -1;
        public int currentPosition;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel runs on another thread than expand; finish never overwrites
         * CANCELLED once it is set.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        /**
         * The connection being fetched, kept so that cancel can disconnect it from another thread
         * and make a blocked read fail.
         */
        private volatile HttpURLConnection connection;

        /** A screen's expander: the playlist's id is the path that the screen sets. */
        public PlaylistExpander(Context context) {
            // The context is not used, and the title stays null unless a feed supplies one.
            this(null, null);
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of a screen's four arrays as they are. */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            files = res.getStringArray(filesResId);
            titles = res.getStringArray(titlesResId);
            descriptions = res.getStringArray(descriptionsResId);
            trackTypes = res.getStringArray(trackTypesResId);
            // Bounded by the length of files, so the other three arrays must be at least as long;
            // otherwise this throws ArrayIndexOutOfBoundsException. Nothing is fetched and the
            // state is not consulted.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.parse(trackTypes[i])));
            }
            return this;
        }

        /** Adds the tracks of the four arrays, each feed and stream playlist replaced by its items. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The arrays are recorded even when the expansion is skipped, so build still copies
            // them.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            // Runs once: a second call, or a call after cancel, adds nothing.
            if (state != PlaylistLoader.LoadState.PENDING) {
                return this;
            }
            state = PlaylistLoader.LoadState.RUNNING;
            try {
                // The state is checked before each entry, so a cancel stops the loop before the
                // next fetch.
                for (int i = 0; i < files.length && state == PlaylistLoader.LoadState.RUNNING; i++) {
                    TrackType type = TrackType.parse(trackTypes[i]);
                    // A feed adds one FILE item per episode that has an enclosure, a stream
                    // playlist adds one STREAM item per entry, and any other type is added as
                    // given.
                    if (type == TrackType.PODCAST) {
                        addFeed(fetch(files[i]));
                    } else if (type == TrackType.PLAYLIST) {
                        addStreams(fetch(files[i]), titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // If a cancel came in meanwhile, finish keeps CANCELLED and build returns null.
                finish(PlaylistLoader.LoadState.DONE);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                finish(PlaylistLoader.LoadState.FAILED);
            }
            return this;
        }

        /**
         * Synchronized with cancel so that a cancel cannot slip in between the check and the write
         * and be overwritten.
         */
        private synchronized void finish(PlaylistLoader.LoadState end) {
            if (state != PlaylistLoader.LoadState.CANCELLED) {
                state = end;
            }
        }

        private String fetch(String url) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Published before the state check, so a cancel that arrives just before the request
            // still aborts it here, and one that arrives later can disconnect it.
            connection = c;
            try {
                if (state == PlaylistLoader.LoadState.CANCELLED) {
                    throw new IOException("cancelled");
                }
                // getResponseCode sends the request; any code other than 200, including a redirect
                // the connection does not follow, fails the whole expansion.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + c.getResponseCode());
                }
                // The body is decoded as UTF-8 whatever charset the server declares.
                return new String(readAll(c.getInputStream()), StandardCharsets.UTF_8);
            } finally {
                // Disconnected and unpublished whether the fetch succeeded or failed.
                c.disconnect();
                connection = null;
            }
        }

        /** An RSS feed: the channel's title, description, link, image and author, and each episode's enclosure. */
        private void addFeed(String body) throws XmlPullParserException, IOException {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new StringReader(body));
            boolean inItem = false;
            boolean inImage = false;
            String itemTitle = null;
            String itemDescription = null;
            String itemUri = null;
            // A single pass over the parser events; the inItem and inImage flags decide whether a
            // title, description or url belongs to an episode, the channel image or the channel
            // itself.
            for (int event = p.getEventType(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
                String tag = p.getName();
                // An episode is added when its item closes, and only if it had an enclosure url;
                // its title and description may be null.
                if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                    inItem = false;
                    if (itemUri != null) {
                        items.add(new AudioItem(itemUri, itemTitle, itemDescription, TrackType.FILE));
                    }
                } else if (event == XmlPullParser.END_TAG && "image".equals(tag)) {
                    inImage = false;
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                } else if ("item".equals(tag)) {
                    inItem = true;
                    // Reset at each item so an episode without its own title does not inherit the
                    // previous one's.
                    itemTitle = itemDescription = itemUri = null;
                } else if ("enclosure".equals(tag)) {
                    // Read wherever the tag appears; within one item the last enclosure wins.
                    itemUri = p.getAttributeValue(null, "url");
                } else if (inItem) {
                    if ("title".equals(tag)) {
                        // nextText moves the parser to the element's end tag, so the loop's next()
                        // carries on after it.
                        itemTitle = p.nextText();
                    } else if ("description".equals(tag)) {
                        itemDescription = p.nextText();
                    }
                } else if ("image".equals(tag)) {
                    inImage = true;
                } else if (inImage) {
                    if ("url".equals(tag)) {
                        imageUrl = p.nextText();
                    }
                } else if ("title".equals(tag)) {
                    title = p.nextText();
                } else if ("description".equals(tag)) {
                    description = p.nextText();
                } else if ("link".equals(tag)) {
                    link = p.nextText();
                } else if ("author".equals(tag) || "itunes:author".equals(tag)) {
                    author = p.nextText();
                }
            }
        }

        /**
         * Matches pls lines such as File1=url and Title1=name: group 1 is the key, group 2 the
         * entry number and group 3 the value.
         */
        private static final Pattern PLS_ENTRY = Pattern.compile("^(File|Title)(\\d+)=(.*)$");

        /** A .pls or .m3u stream playlist: each entry becomes a live stream. */
        private void addStreams(String body, String defaultTitle, String description) {
            // Entries keyed by number, so the TreeMap returns them in ascending order whatever
            // order the lines came in; each entry holds {uri, title}.
            TreeMap<Integer, String[]> entries = new TreeMap<>();
            String extInfTitle = null;
            int m3uIndex = 0;
            // Splits on both LF and CRLF line ends.
            for (String line : body.split("\\r?\\n")) {
                line = line.trim();
                Matcher m = PLS_ENTRY.matcher(line);
                if (m.matches()) {
                    // File2 and Title2 fill the same entry whichever of the two comes first.
                    String[] entry = entries.computeIfAbsent(Integer.valueOf(m.group(2)), k -> new String[2]);
                    entry["File".equals(m.group(1)) ? 0 : 1] = m.group(3).trim();
                } else if (line.startsWith("#EXTINF:")) {
                    // "#EXTINF:123,Song" gives the title Song, which is kept for the next uri
                    // line.
                    extInfTitle = line.substring(line.indexOf(',') + 1).trim();
                } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
                    // m3u entries are numbered from 0 in file order, and the pending EXTINF title
                    // is used up by this line.
                    entries.put(m3uIndex++, new String[] {line, extInfTitle});
                    extInfTitle = null;
                }
            }
            for (String[] entry : entries.values()) {
                // A Title with no File is dropped; a missing or empty title falls back to the
                // screen's title for the playlist entry.
                if (entry[0] != null) {
                    String name = (entry[1] != null && !entry[1].isEmpty()) ? entry[1] : defaultTitle;
                    items.add(new AudioItem(entry[0], name, description, TrackType.STREAM));
                }
            }
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // An expander that was never expanded is still PENDING and builds from whatever
            // addTracks added.
            if (state == PlaylistLoader.LoadState.FAILED || state == PlaylistLoader.LoadState.CANCELLED) {
                return null;
            }
            // The items are copied, so anything added to the expander later does not reach this
            // playlist.
            Playlist playlist = new Playlist(id != null ? id : path, new ArrayList<>(items));
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.album = album;
            playlist.ownerClassName = ownerClassName;
            playlist.loadMode = loadMode;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.currentIndex = currentIndex;
            playlist.currentPosition = currentPosition;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            // A shuffled expander draws a fresh order for the new playlist; order itself is copied
            // separately above.
            if (shuffled) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * Can be called from any thread: disconnecting makes a blocked read in fetch fail, and the
         * expand loop stops at its next check.
         */
        public synchronized void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
            // Read into a local because fetch may clear the field between the null check and the
            // call.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }

    /**
     * Reads the stream to its end in 8 KB chunks and closes it, even when a read fails.
     */
    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Saves a playlist to the app's files as JSON, with the time it was saved, and reads it back:
     * open reads the file, readPlaylist builds the playlist from it.
     */
    public static class PlaylistLoader {
        /** The states of a loader's or an expander's job. */
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public, so a job can be stopped by setting CANCELLED from outside; start and finish
         * never overwrite that value.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file read by open was saved. */
        public long savedTimeMillis;

        /**
         * Set only by the saving constructor; save needs it, while open does not.
         */
        private Playlist playlist;
        /**
         * Filled by open and read by readPlaylist.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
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

        /**
         * Refuses only after a cancel; a loader that is DONE or FAILED can be started again.
         */
        private synchronized boolean start() {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = LoadState.RUNNING;
            return true;
        }

        private synchronized void finish(LoadState end) {
            if (state != LoadState.CANCELLED) {
                state = end;
            }
        }

        public void open(Context context, String filename) throws IOException {
            // A cancelled loader reads nothing and leaves json as it was.
            if (!start()) {
                return;
            }
            // A missing file makes openFileInput throw FileNotFoundException to the caller, and
            // the state stays RUNNING.
            try (FileInputStream in = context.openFileInput(filename)) {
                json = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
                // A file without savedTime fails the whole open.
                savedTimeMillis = json.getLong("savedTime");
                finish(LoadState.DONE);
            } catch (JSONException e) {
                e.printStackTrace();
                finish(LoadState.FAILED);
            }
        }

        public Playlist readPlaylist(Context context) {
            // Needs a successful open first; otherwise the result is null.
            if (json == null || state != LoadState.DONE) {
                return null;
            }
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // uri and trackType are required; an unknown trackType name makes valueOf
                    // throw IllegalArgumentException, which is caught below.
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                            o.optString("description", null), TrackType.valueOf(o.getString("trackType")));
                    // save's put with a null value leaves the key out, so a missing key comes back
                    // here as null through optString's fallback.
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist p = new Playlist(json.optString("id", null), items);
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.author = json.optString("author", null);
                p.link = json.optString("link", null);
                p.album = json.optString("album", null);
                p.ownerClassName = json.optString("ownerClassName", null);
                // order, repeatMode, currentIndex and currentPosition are required; a file missing
                // any of them fails.
                p.order = PlaylistOrder.valueOf(json.getString("order"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.currentIndex = json.getInt("currentIndex");
                p.currentPosition = json.getInt("currentPosition");
                // The saved permutation is restored as it is; if its length does not match the
                // items, isShuffling ignores it.
                if (json.has("shuffleOrder")) {
                    JSONArray order = json.getJSONArray("shuffleOrder");
                    p.shuffleOrder = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) {
                        p.shuffleOrder[i] = order.getInt(i);
                    }
                    p.shuffled = true;
                }
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                // Moves a DONE loader to FAILED, so later readPlaylist calls also return null.
                finish(LoadState.FAILED);
                return null;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // playlist must be set, which only the one-argument constructor does.
            if (!start()) {
                return;
            }
            try {
                JSONObject o = new JSONObject();
                // Stored as epoch milliseconds; open reads it back into savedTimeMillis.
                o.put("savedTime", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("description", playlist.description);
                o.put("imageUrl", playlist.imageUrl);
                o.put("author", playlist.author);
                o.put("link", playlist.link);
                o.put("album", playlist.album);
                o.put("ownerClassName", playlist.ownerClassName);
                o.put("order", playlist.order.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("currentIndex", playlist.currentIndex);
                o.put("currentPosition", playlist.currentPosition);
                // Written only while a shuffle order exists, so readPlaylist marks as shuffled
                // only playlists that had one.
                if (playlist.shuffleOrder != null) {
                    JSONArray order = new JSONArray();
                    for (int i : playlist.shuffleOrder) {
                        order.put(i);
                    }
                    o.put("shuffleOrder", order);
                }
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // trackType.name() requires every item to have a track type.
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                o.put("items", array);
                // MODE_PRIVATE replaces any earlier file of that name and keeps it readable only
                // by this app.
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                // JSON errors are rethrown as IOException after marking FAILED; an IOException
                // from writing propagates with the state still RUNNING.
                throw new IOException(e);
            }
        }
    }
}
