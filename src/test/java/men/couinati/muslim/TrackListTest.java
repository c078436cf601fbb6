/*
 * Checks how the track list is built and kept: expanded from bundled resources on first start and
 * saved, shown again when the screen is recreated, loaded from the saved file on a later start,
 * and expanded again on refresh. It also writes a Playlist through PlaylistFile and reads it back.
 * It sends the playlist manager's LOAD action with file names and maximum ages to reach each
 * PlaylistStatus. Finally it checks Playlist's next, previous and shuffle order. The manager's
 * results are observed through its broadcasts, its stored status and its static current playlist.
 */
package men.couinati.muslim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackListTest {
    /**
     * Broadcast actions the playlist manager sends when it has loaded a saved playlist or expanded
     * one from resources.
     */
    private static final String LOADED = "men.couinati.muslim.Audio30998.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String EXPANDED = "men.couinati.muslim.Audio30998.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Titles of every row in list order, taken from the adapter's items.
     */
    private static List<String> rows(Audio30998 screen) {
        ListView list = screen.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((AudioItem) list.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    /**
     * True if any broadcast recorded so far has this action; callers clear the record first when
     * only new broadcasts should count.
     */
    private static boolean sent(Host host, String action) {
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void listsTheTracksExpandedThenSavedThenLoadedAndRefreshed() {
        Host host = new Host();
        ActivityController<Audio30998> first = host.start();
        Audio30998 screen = first.get();
        String[] titles = screen.getResources().getStringArray(R.array.Audio30998_track_titles);
        assertEquals(List.of(titles), rows(screen));
        assertTrue(sent(host, EXPANDED));
        // Expanding on first start also saves the playlist.
        assertEquals(PlaylistStatus.SAVED, Audio30998_PlaylistManager.readStatus(screen));

        // Created again, the screen shows the playlist the manager holds
        screen = first.recreate().get();
        assertEquals(List.of(titles), rows(screen));

        // A later start loads the saved playlist
        first.pause().stop().destroy();
        // Clearing the record after destroying the first screen leaves only the new start's
        // broadcasts, and that start must load rather than expand.
        shadowOf(host.app).clearBroadcastIntents();
        host = new Host();
        screen = host.start().get();
        assertTrue(sent(host, LOADED));
        assertFalse(sent(host, EXPANDED));
        assertEquals(List.of(titles), rows(screen));

        // Refresh expands it again
        shadowOf(host.app).clearBroadcastIntents();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.run();
        assertTrue(sent(host, EXPANDED));
        assertEquals(List.of(titles), rows(screen));
    }

    /**
     * Makes files track0.wav onward but fewer titles, descriptions and types than files. The
     * arrays apply from index 0, so only track 0 is a live stream with the description First, and
     * track 1 is titled Two. The test below expects track 2 to be an asset.
     */
    private static Playlist playlist(int tracks) {
        String[] files = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "track" + i + ".wav";
        }
        return new PlaylistExpander("Audio30998/list", "Audio30998/list").setDescription("Tracks")
                .addTracks(files, new String[] {"One", "Two"}, new String[] {"First"}, new String[] {"LIVE_STREAM"})
                .build();
    }

    @Test
    public void savedPlaylistReadsBackAndStaleOrMissingOnesAreNotLoaded() throws Exception {
        Host host = new Host();
        Playlist saved = playlist(3);
        saved.setRepeatMode(RepeatMode.ALL_TRACKS);
        saved.setPlaylistMode(PlaylistMode.SHUFFLE);
        // Shuffling and then choosing index 2 makes the saved file carry a changed order,
        // non-default modes and a position.
        saved.shuffle();
        saved.setCurrentTrack(2);
        // Mode 0 is Context.MODE_PRIVATE, which overwrites any existing file of that name.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("saved.json", 0))) {
            new PlaylistFile(saved).write(out);
        }
        PlaylistFile file = new PlaylistFile();
        file.read(host.app, "saved.json");
        Playlist read = new Playlist(file, host.app);
        // Checked separately: matches for the same tracks, hasSameOrder for the same shuffled
        // order.
        assertTrue(read.matches(saved));
        assertTrue(read.hasSameOrder(saved));
        assertEquals(RepeatMode.ALL_TRACKS, read.getRepeatMode());
        assertEquals(PlaylistMode.SHUFFLE, read.getPlaylistMode());
        assertEquals(2, read.getCurrentIndex());
        assertEquals("Two", read.getItem(1).getTitle());
        assertEquals("First", read.getItem(0).getDescription());
        assertTrue(read.getItem(0).getTrackType().isLiveStream());
        assertTrue(read.getItem(2).isAsset());
        assertEquals("Audio30998", read.getFolder());

        // Older than the age asked for, or never saved: not loaded
        Thread.sleep(5);
        load(host, "saved.json", 1);
        assertEquals(PlaylistStatus.STALE, Audio30998_PlaylistManager.readStatus(host.app));
        load(host, "none.json", 0);
        assertEquals(PlaylistStatus.NOT_FOUND, Audio30998_PlaylistManager.readStatus(host.app));
        // After a missing file, the manager holds no current playlist.
        assertNull(Audio30998_PlaylistManager.getCurrentPlaylist());
        load(host, "saved.json", 0);
        assertEquals(PlaylistStatus.FRESH, Audio30998_PlaylistManager.readStatus(host.app));
        assertTrue(Audio30998_PlaylistManager.getCurrentPlaylist().matches(saved));

        // A track saved without its type is an asset; a file that is not JSON is an error, not still loading
        write(host, "untyped.json", "{\"timestamp\": 0, \"tracks\": [{\"uri\": \"a.wav\"}]}");
        load(host, "untyped.json", 0);
        assertTrue(Audio30998_PlaylistManager.getCurrentPlaylist().getItem(0).isAsset());
        write(host, "broken.json", "not json");
        load(host, "broken.json", 0);
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio30998_PlaylistManager.readStatus(host.app));
    }

    private static void write(Host host, String fileName, String text) throws Exception {
        try (OutputStream out = host.app.openFileOutput(fileName, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Sends the manager's LOAD action with the file name and the maximum age in milliseconds as
     * extras, then runs it so its status can be read.
     */
    private static void load(Host host, String fileName, long maxAge) {
        host.app.startService(new Intent("men.couinati.muslim.Audio30998.PlaylistManager.action.LOAD", null,
                host.app, Audio30998_PlaylistManager.class)
                .putExtra("men.couinati.muslim.PlaylistManager.extra.FILENAME", fileName)
                .putExtra("men.couinati.muslim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge));
        host.run();
    }

    @Test
    public void nextAndPreviousFollowRepeatAndAdvanceModes() {
        Playlist list = playlist(3);
        // With three tracks in order and repeat OFF, next from a fresh list gives 0 and previous
        // from 0 wraps to 2. An automatic next at the last track gives -1 and stays on 2, while a
        // manual next wraps to 0.
        assertEquals(0, list.next(AdvanceMode.AUTOMATIC));
        assertEquals(2, list.previous());
        assertEquals(-1, list.next(AdvanceMode.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        assertEquals(0, list.next(AdvanceMode.MANUAL));

        // ONE_TRACK repeats only on automatic advance: an automatic next stays at 0, while a
        // manual next moves to 1.
        list.setRepeatMode(RepeatMode.ONE_TRACK);
        assertEquals(0, list.next(AdvanceMode.AUTOMATIC));
        assertEquals(1, list.next(AdvanceMode.MANUAL));

        // Under ALL_TRACKS, an automatic next from the last track wraps to 0.
        list.setRepeatMode(RepeatMode.ALL_TRACKS);
        list.setCurrentTrack(2);
        assertEquals(0, list.next(AdvanceMode.AUTOMATIC));
    }

    @Test
    public void shufflePlaysEveryTrackOnce() {
        Playlist list = playlist(20);
        list.setPlaylistMode(PlaylistMode.SHUFFLE);
        list.shuffle();
        List<Integer> played = new ArrayList<>();
        // Automatic next in shuffle mode is called until it returns -1. The indices must be 20
        // distinct values, in exactly the order held by the playlist's order field.
        for (int index; (index = list.next(AdvanceMode.AUTOMATIC)) != -1; ) {
            played.add(index);
        }
        assertEquals(20, played.size());
        assertEquals(20, new HashSet<>(played).size());
        assertArrayEquals(list.order.toArray(), played.toArray());
    }
}
