/*
 * Checks the long-press menu that copies a track into the media store and makes it the ringtone,
 * the notification sound or the alarm sound. Each test starts a fresh screen. choose hands the
 * screen's context handler a menu item that carries only a group id. showOnly swaps in a one-track
 * playlist, so a live stream or a missing file can be tried.
 */
package men.couinati.muslim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Host host;
    private Audio30998 screen;

    @Before
    public void setUp() {
        host = new Host();
        screen = host.start().get();
    }

    // Long-press the first row and choose the item of that group
    private void choose(int group) {
        // Only the group id varies: the tests use 1 for the ringtone, 2 for the notification sound
        // and 3 for the alarm, as the toasts below show.
        RoboMenuItem item = new RoboMenuItem();
        item.setGroupId(group);
        item.setItemId(0);
        screen.onContextItemSelected(item);
        host.run();
    }

    private void showOnly(String file, String type) {
        // Replaces the screen's playlist field directly; the type string, such as LIVE_STREAM or
        // ASSET, sets the kind of track.
        screen.playlist = new PlaylistExpander("Audio30998/r", "Audio30998/r").addTracks(new String[] {file},
                new String[] {"Track"}, new String[0], new String[] {type}).build();
    }

    @Test
    public void ringtoneIsCopiedAndMadeTheDefault() throws Exception {
        choose(1);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
        // The new default must be a row in external audio media, and reading it back must give the
        // same bytes as the adhan.wav asset, so the copy is whole.
        assertTrue(uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        try (InputStream copy = screen.getContentResolver().openInputStream(uri);
                InputStream track = screen.getAssets().open("Audio30998/adhan.wav")) {
            assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
        }
        assertEquals("The track is now your ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamIsRefusedAndAFailedCopyReported() {
        showOnly("http://127.0.0.1/live", "LIVE_STREAM");
        choose(2);
        assertEquals("A live stream cannot be your notification sound", ShadowToast.getTextOfLatestToast());
        // A live stream is refused before any service is started.
        assertNull(shadowOf(host.app).getNextStartedService());

        showOnly("missing.wav", "ASSET");
        // Copying a missing asset fails with a toast and leaves no default alarm sound set.
        choose(3);
        assertEquals("Unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }
}
