/*
 * Drives the audio screen and AudioService under Robolectric and checks playback from both ends:
 * taps and menu items on Audio30998 must change the service's state, and the screen's labels and
 * buttons must follow that state. The helpers play, playFor and bundled start the service directly
 * with a playlist, a track index and a repeat mode, then move the main looper's clock forward.
 * This lets track ends, pause and resume, stop, and an unplayable asset be checked without the
 * screen. Every click or intent is followed by host.run() before its effects are asserted.
 */
package men.couinati.muslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Reads a label's current text by view id; the cast fails if the view is not a TextView.
     */
    private static String text(Audio30998 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * True only for VISIBLE, so both INVISIBLE and GONE count as hidden, and play and pause can be
     * checked as a swapped pair.
     */
    private static boolean shown(Audio30998 screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tapPlaysTheTrackAndTheControlsFollow() {
        Host host = new Host();
        Audio30998 screen = host.start().get();
        AudioService service = host.service(AudioService.class);

        // Clicking row 0 starts the first bundled track, which must be titled Adhan and have a
        // length that formats as 0:03.
        shadowOf(screen.getListView()).performItemClick(0);
        host.run();
        assertTrue(service.isPlaying());
        assertEquals("Adhan", text(screen, R.id.track_title));
        assertEquals("0:03", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        // Moving the paused main looper 1000 ms ahead lets the screen's progress updates run, so
        // the elapsed label reads 0:01 and the seek bar, counted in milliseconds, is at least
        // 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(screen, R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);

        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(AudioService.State.PAUSED, service.getPlaybackState());
        assertTrue(shown(screen, R.id.play));

        // Next from index 0 moves to index 1 and starts playing it, even though playback was
        // paused.
        screen.findViewById(R.id.next).performClick();
        host.run();
        assertTrue(service.isPlaying());
        assertEquals("Al-Fatiha", text(screen, R.id.track_title));
        assertEquals(1, screen.playlist.getCurrentIndex());

        // One tap on the repeat indicator turns on ONE_TRACK and shows a toast; the shuffle
        // indicator sets SHUFFLE in the service, and the menu item then sets the screen back to
        // SEQUENTIAL.
        screen.findViewById(R.id.indicator_repeat_box).performClick();
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle_box).performClick();
        assertEquals(PlaylistMode.SHUFFLE, service.getPlaylistMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, screen.getPlaylistMode());

        // The share item must start an activity whose text names the track now playing.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Al-Fatiha", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Sets the repeat mode on the playlist before handing it to the service, then sends the
     * service's play action with the track index as an extra. The same service instance is
     * returned, so later calls act on that one service.
     */
    private static AudioService play(Host host, Playlist playlist, int index, RepeatMode mode) {
        AudioService service = host.service(AudioService.class);
        playlist.setRepeatMode(mode);
        service.setPlaylist(playlist);
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("men.couinati.muslim.extra.TRACK_INDEX", index));
        host.run();
        return service;
    }

    /**
     * Runs the simulated clock millis ahead, then runs whatever that produced, such as handling
     * the end of a track.
     */
    private static void playFor(Host host, int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    /**
     * Builds a playlist from the bundled file names alone; the empty arrays give no titles,
     * descriptions or types.
     */
    private static Playlist bundled(Host host) {
        return new PlaylistExpander("Audio30998/p", "Audio30998/p").addTracks(
                host.app.getResources().getStringArray(R.array.Audio30998_track_files), new String[0],
                new String[0], new String[0]).build();
    }

    @Test
    public void atATracksEndPlaybackFollowsTheRepeatMode() {
        Host host = new Host();
        AudioService service = play(host, bundled(host), 2, RepeatMode.OFF);
        // TRACK_MILLIS plus 100 ms goes past the end of the track, so its completion has fired
        // before the check.
        playFor(host, Host.TRACK_MILLIS + 100);
        assertTrue(service.isStopped());

        play(host, bundled(host), 2, RepeatMode.ONE_TRACK);
        playFor(host, Host.TRACK_MILLIS + 100);
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        play(host, bundled(host), 2, RepeatMode.ALL_TRACKS);
        playFor(host, Host.TRACK_MILLIS + 100);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void pauseResumesWhereItStoppedAndStopEndsTheTrack() {
        Host host = new Host();
        AudioService service = play(host, bundled(host), 1, RepeatMode.OFF);
        playFor(host, 1000);
        host.app.startService(new Intent(service.getPauseAction(), null, host.app, AudioService.class));
        host.run();
        // The position at pause must cover at least the 1000 ms already played.
        int paused = service.getPosition();
        assertTrue(paused >= 1000);

        // Playing the same index again on the same playlist resumes from the paused position
        // instead of restarting at zero.
        play(host, service.getPlaylist(), 1, RepeatMode.OFF);
        assertTrue(service.isPlaying());
        assertEquals(paused, service.getPosition());

        // Unlike pause, stop both halts playback and drops the current track.
        host.app.startService(new Intent(service.getStopAction(), null, host.app, AudioService.class));
        host.run();
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
    }

    @Test
    public void aTrackThatCannotBePlayedIsReported() {
        Host host = new Host();
        // A one-track playlist titled Missing that names an asset file which does not exist.
        Playlist missing = new PlaylistExpander("Audio30998/m", "Audio30998/m").addTracks(
                new String[] {"missing.wav"}, new String[] {"Missing"}, new String[0], new String[0]).build();
        AudioService service = play(host, missing, 0, RepeatMode.OFF);
        assertTrue(service.isStopped());
        Intent error = null;
        // Keeps the last matching error broadcast; if none was sent, error stays null and the
        // check below throws a NullPointerException.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if ("men.couinati.muslim.broadcast.ERROR".equals(intent.getAction())) {
                error = intent;
            }
        }
        assertEquals("Missing", error.getStringExtra("men.couinati.muslim.extra.TRACK_TITLE"));
    }
}
