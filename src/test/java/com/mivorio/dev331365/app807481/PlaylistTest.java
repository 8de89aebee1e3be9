/*
 * Robolectric tests for Playlist and its two helpers. PlaylistExpander builds playlists from
 * resource arrays or plain arrays, fetching podcast feeds and .pls and .m3u stream lists from a
 * local HTTP host. PlaylistLoader saves a playlist to a file, then opens and reads it back.
 * Further tests walk a built playlist with next and previous under each repeat mode and order, and
 * look items up by item or by URI. screenPlaylist is shared with PlaylistManagerTest as the
 * four-track playlist a screen builds.
 */
package com.mivorio.dev331365.app807481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import host.LocalHttpHost;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Base URL of the host started on port 8089 before each test; expanded URIs are checked
     * against it.
     */
    static final String HOST = "http://localhost:8089/";
    private final Context context = RuntimeEnvironment.getApplication();
    private LocalHttpHost host;

    @Before
    public void startHost() throws Exception {
        host = new LocalHttpHost(new File("stubs/www"), 8089);
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** As Audio326859's onCreate builds a playlist that needs no expansion. */
    static Playlist screenPlaylist(Context context) {
        // The path becomes the playlist's id, and the part before the slash is read back as its
        // folder.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio326859/playlist_807481_331365_326859";
        // addTracks returns the expander on which the settings below are made and which builds the
        // playlist.
        Playlist.PlaylistExpander tracks = expander.addTracks(context, R.array.Audio326859_track_files,
                R.array.Audio326859_track_titles, R.array.Audio326859_track_descriptions, R.array.Audio326859_track_types);
        tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
        tracks.order = Playlist.PlaylistOrder.SEQUENTIAL;
        tracks.repeatMode = Playlist.RepeatMode.OFF;
        tracks.ownerClassName = "com.mivorio.dev331365.app807481.Audio326859";
        return tracks.build();
    }

    /**
     * Titles and descriptions are filled with fixed one-letter values of the same length as files,
     * so only the URIs and types shape the result.
     */
    private Playlist.PlaylistExpander expand(String[] files, String[] types) {
        String[] titles = new String[files.length];
        String[] descriptions = new String[files.length];
        Arrays.fill(titles, "t");
        Arrays.fill(descriptions, "d");
        // This constructor takes the id and title directly, with no Context.
        return new Playlist.PlaylistExpander("Audio326859/playlist_807481_331365_326859", "Title")
                .expand(files, titles, descriptions, types);
    }

    @Test
    public void buildsAScreensPlaylistFromItsResourceArrays() {
        // The arrays count as expandable, yet addTracks takes them as they are, one item per
        // entry, which gives four.
        assertTrue(Playlist.isExpandable(context, R.array.Audio326859_track_types, R.array.Audio326859_track_files));
        Playlist playlist = screenPlaylist(context);
        assertEquals(4, playlist.size());
        assertEquals("Audio326859/playlist_807481_331365_326859", playlist.id);
        assertEquals("Audio326859", playlist.folder);
        // Item 0 is an asset whose URI is the bare file name; item 1 can be downloaded, while the
        // live stream at 3 cannot.
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("chime.wav", playlist.getItemUri(0));
        assertTrue(playlist.getItem(1).isDownloadable());
        assertTrue(playlist.getItem(3).trackType.isLiveStream());
        assertFalse(playlist.getItem(3).isDownloadable());
        // A new playlist has no current item until next moves it to index 0.
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void expandsPodcastFeedsAndStreamPlaylists() {
        // Four entries become six items. The asset stays one item, the feed yields its two
        // episodes, the .pls gives items 3 and 4 (the second titled as a backup), and the .m3u
        // gives one live stream.
        Playlist playlist = expand(new String[] {"chime.wav", HOST + "podcast/feed.xml", HOST + "radio/station.pls", HOST + "radio/station.m3u"},
                new String[] {"asset", "podcast", "playlist", "playlist"}).build();
        assertEquals(6, playlist.size());
        assertEquals("chime.wav", playlist.getItemUri(0));
        assertEquals("Episode 1", playlist.getItem(1).title);
        assertEquals(HOST + "audio/episode2.wav", playlist.getItemUri(2));
        // A podcast episode becomes a plain FILE item.
        assertEquals(TrackType.FILE, playlist.getItem(2).trackType);
        assertEquals("Placeholder Radio (backup)", playlist.getItem(4).title);
        assertTrue(playlist.getItem(5).trackType.isLiveStream());
        assertEquals(HOST + "stream/live", playlist.getItemUri(5));
        // The playlist takes its title, description, link, image and author from the feed, not the
        // "Title" given to the expander.
        assertEquals("Placeholder Podcast", playlist.title);
        assertEquals("A feed of two placeholder episodes.", playlist.description);
        assertEquals(HOST + "podcast/", playlist.link);
        assertEquals(HOST + "podcast/cover.png", playlist.imageUrl);
        assertEquals("Placeholder Author", playlist.author);
    }

    @Test
    public void aFailedFetchOrACancelLeavesNoPlaylist() {
        // The feed is not on the host, so the fetch fails; that is not a cancel, but build still
        // returns null.
        Playlist.PlaylistExpander failed = expand(new String[] {HOST + "podcast/missing.xml"}, new String[] {"podcast"});
        assertFalse(failed.isCancelled());
        assertNull(failed.build());

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "title");
        // Cancelling before expand keeps the expander cancelled through expand, and build returns
        // null here too.
        cancelled.cancel();
        cancelled.expand(new String[] {HOST + "podcast/feed.xml"}, new String[] {"t"}, new String[] {"d"}, new String[] {"podcast"});
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.build());
    }

    @Test
    public void savesAndReadsBackAPlaylist() throws Exception {
        Playlist playlist = expand(new String[] {"chime.wav", HOST + "podcast/feed.xml"}, new String[] {"asset", "podcast"}).build();
        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Shuffled and then positioned at 2, so the file must hold the order setting, the shuffled
        // order itself and the current index.
        playlist.shuffle();
        playlist.setCurrentIndex(2);
        // Taken before saving, so the stored save time must fall between this value and now.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "Audio326859_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // open alone sets hasFailed, isCancelled and savedTimeMillis; readPlaylist then builds the
        // playlist from the opened file.
        loader.open(context, "Audio326859_playlist.json");
        assertFalse(loader.hasFailed() || loader.isCancelled());
        assertTrue(loader.savedTimeMillis >= before && loader.savedTimeMillis <= System.currentTimeMillis());
        Playlist read = loader.readPlaylist(context);
        assertTrue(read.isSamePlaylist(playlist));
        assertEquals(playlist.size(), read.size());
        for (int i = 0; i < read.size(); i++) {
            assertTrue(read.getItem(i).isSameAs(playlist.getItem(i)));
        }
        assertEquals("Placeholder Podcast", read.title);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, read.order);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(2, read.getCurrentIndex());
        // The next three indexes must agree, which shows that the shuffled order itself survived
        // the round trip, not just the settings.
        assertEquals(playNext(playlist, 3), playNext(read, 3));
    }

    @Test
    public void aMissingOrCorruptFileIsNotRead() throws Exception {
        try {
            // A file that does not exist makes open throw FileNotFoundException rather than
            // marking the loader failed.
            new Playlist.PlaylistLoader().open(context, "none.json");
            throw new AssertionError("no FileNotFoundException");
        } catch (java.io.FileNotFoundException expected) {
        }
        try (java.io.FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // A lone brace is not complete JSON, so open marks the loader failed and readPlaylist
            // returns null.
            out.write("{".getBytes());
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "bad.json");
        assertTrue(loader.hasFailed());
        assertNull(loader.readPlaylist(context));
    }

    /**
     * Calls next up to steps times and records each new index. It stops at the first false, so the
     * list can be shorter than steps.
     */
    private static List<Integer> playNext(Playlist playlist, int steps) {
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < steps && playlist.next(Playlist.AdvanceReason.MANUAL); i++) {
            played.add(playlist.getCurrentIndex());
        }
        return played;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = screenPlaylist(context);
        // Five steps are asked for but only four happen with repeat off, because the fifth next
        // returns false.
        assertEquals(Arrays.asList(0, 1, 2, 3), playNext(playlist, 5));
        // A track ending at the last item does not move on either, and the index stays 3.
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the current track when it ends, but a manual next at the end still
        // fails.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertTrue(playlist.isCurrentIndex(3));
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps past the end to 0, and previous wraps from 0 back to 3.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat off, previous at 0 fails and leaves the index where it was.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackInANewOrder() {
        Playlist playlist = screenPlaylist(context);
        Playlist copy = screenPlaylist(context);
        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        playlist.shuffle();
        // The copy was never shuffled, and the test requires the shuffled order to differ from it.
        assertTrue(playlist.hasSameOrder(playlist));
        assertFalse(playlist.hasSameOrder(copy));
        List<Integer> played = playNext(playlist, 4);
        // Four steps reach each of the four tracks once in some order; after that, with repeat
        // off, the next call fails.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(played));
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void findsItemsByItemAndByUri() {
        Playlist playlist = screenPlaylist(context);
        assertEquals(2, playlist.indexOf(playlist.getItem(2)));
        // Item 1 is the host's tone.wav; an unknown URI or the empty item gives -1.
        assertEquals(1, playlist.indexOfUri(HOST + "audio/tone.wav"));
        assertEquals(-1, playlist.indexOfUri("nothing"));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
    }
}
