/*
 * Checks the Track info dialog for bundled assets and the stream info dialog for a live stream.
 * Asset metadata comes from Robolectric's shadow retriever. setUp maps every file descriptor to
 * the one ASSET data source, so any metadata or exception added for ASSET is what the screen reads
 * for any asset. The stream test runs a local HTTP server that sends ICY headers and one in-band
 * metadata block, so StreamInfoTask is checked against real network bytes.
 */
package men.couinati.muslim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    // Robolectric has no decoder: every asset is this one data source
    private static final DataSource ASSET = DataSource.toDataSource("asset");

    private Host host;
    private Audio30998 activity;

    @Before
    public void setUp() {
        // Set before the screen starts, so every asset opened by descriptor resolves to the ASSET
        // source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        host = new Host();
        activity = host.start().get();
    }

    // Long-press the first row and choose Track info
    private void chooseTrackInfo() {
        // Group 6 with item 0 selects Track info for the first row.
        RoboMenuItem item = new RoboMenuItem();
        item.setGroupId(6);
        item.setItemId(0);
        activity.onContextItemSelected(item);
        host.run();
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsTheAssetsMetadata() {
        // Metadata is registered before the menu choice, so the retriever finds it when the dialog
        // is filled in.
        ShadowMediaMetadataRetriever.addMetadata(ASSET, MediaMetadataRetriever.METADATA_KEY_TITLE, "Al-Adhan");
        ShadowMediaMetadataRetriever.addMetadata(ASSET, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        chooseTrackInfo();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Al-Adhan", text(dialog, R.id.title_text));
        assertEquals("Reciter", text(dialog, R.id.artist_text));
    }

    @Test
    public void streamInfoReadsIcyHeadersAndTheFirstStreamTitle() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live", exchange -> {
            // Like a Shoutcast server: metadata blocks only when asked for
            boolean meta = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
            byte[] block = "StreamTitle='Surah Yasin';StreamUrl='';".getBytes(StandardCharsets.UTF_8);
            // The body is 4 audio bytes, one length byte and a 48-byte metadata block. The length
            // byte 3 counts 16-byte units (3 × 16 = 48), which holds the 39-byte StreamTitle text
            // padded with zeros. With icy-metaint 4 the block starts right after the first 4
            // bytes.
            byte[] body = new byte[4 + 1 + 48];
            body[4] = 3;
            System.arraycopy(block, 0, body, 5, block.length);
            exchange.getResponseHeaders().add("icy-name", "Quran Radio");
            exchange.getResponseHeaders().add("icy-br", "128");
            // icy-metaint is sent only when the request asks for metadata, so the title appears
            // only if StreamInfoTask sends Icy-MetaData: 1.
            if (meta) {
                exchange.getResponseHeaders().add("icy-metaint", "4");
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // The task gets the first row's item and the server URL; the server is stopped only in
            // finally, after host.run().
            new StreamInfoTask(new StreamInfoCallback(activity, activity.playlist.getItem(0)))
                    .execute("http://127.0.0.1:" + server.getAddress().getPort() + "/live");
            host.run();
        } finally {
            server.stop(0);
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Surah Yasin", text(dialog, R.id.title_text));
        // The station name and the bit rate from the icy headers are shown on two lines.
        assertEquals("Quran Radio\n128", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void unreadableTrackClosesTheProgressAndShowsNoInfo() {
        // The retriever throws for the asset, so reading its metadata fails.
        ShadowMediaMetadataRetriever.addException(ASSET, new IllegalArgumentException());
        chooseTrackInfo();

        // Robolectric's removeDialog forgets the dialog (Android's also dismisses it)
        ShadowActivity screen = shadowOf(activity);
        // The progress dialog was shown under UTILITY_DIALOG and then removed, and a toast names
        // the track that could not be read.
        assertEquals(Integer.valueOf(Audio30998.UTILITY_DIALOG), screen.getLastShownDialogId());
        assertNull(screen.getDialogById(Audio30998.UTILITY_DIALOG));
        assertEquals(activity.getString(R.string.could_not_get_track_info, "Adhan"), ShadowToast.getTextOfLatestToast());
    }
}
