/*
 * Tests AudioCacheService under Robolectric by sending it the same start intents the activity
 * sends, then checking the actions it broadcasts and the files it writes. A local HttpServer
 * answers with a fixed five-byte body, either as audio or as HTML, and a separate slow route
 * streams 50,000 bytes over about five seconds. The Host runs the started services and the
 * background threads between steps. broadcasts() clears what it reads, so each assertion sees only
 * the broadcasts since the last call.
 */
package men.couinati.muslim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String EXTRA = "men.couinati.muslim.extra.";
	/**
	 * These are the bytes the server sends, and the bytes a finished download must match exactly.
	 */
	private static final byte[] AUDIO = {1, 2, 3, 4, 5};

	private Application app;
	private Host host;
	private HttpServer server;
	/**
	 * The server's handler thread writes this and the test thread reads it, so volatile makes the
	 * write visible to the test.
	 */
	private volatile String accept;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		host = new Host();
		// Port 0 lets the system choose a free port, and url() reads the chosen port back from the
		// bound address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/audio/a.mp3", "audio/mpeg");
		serve("/page/a.mp3", "text/html; charset=utf-8");
		// 50,000 bytes, 1,000 every 100 ms
		server.createContext("/slow/a.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 50000);
			try {
				for (int i = 0; i < 50; i++) {
					exchange.getResponseBody().write(new byte[1000]);
					exchange.getResponseBody().flush();
					Thread.sleep(100);
				}
			} catch (InterruptedException | IOException e) {
				// The client has gone
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void serve(String path, String type) {
		server.createContext(path, exchange -> {
			accept = exchange.getRequestHeaders().getFirst("Accept");
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, AUDIO.length);
			exchange.getResponseBody().write(AUDIO);
			exchange.close();
		});
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	// Sends the cache service an action, as the activity does, and runs what follows
	private void send(String action, String extra, String value) {
		// The action is the package's AudioCache action prefix plus the short name, and the extra
		// key is EXTRA plus its short name, so "FROM_URI" becomes EXTRA + "FROM_URI".
		app.startService(new Intent("men.couinati.muslim.AudioCache.action." + action, null, app,
				AudioCacheService.class).putExtra(EXTRA + extra, value));
		host.run();
	}

	// The actions broadcast since the last call
	private List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			actions.add(intent.getAction().replace("men.couinati.muslim.", ""));
		shadowOf(app).clearBroadcastIntents();
		return actions;
	}

	private AudioCacheService service() {
		return host.service(AudioCacheService.class);
	}

	@Test
	public void downloadPutsTheFileInTheCache() throws Exception {
		String uri = url("/audio/a.mp3");
		send("DOWNLOAD", "FROM_URI", uri);

		assertTrue(broadcasts().contains("AudioCache.broadcast.DOWNLOADED"));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service().getPath(uri)).toPath()));
		// This checks the request header the service sent when it asked for the file.
		assertEquals("audio/*", accept);
	}

	@Test
	public void cachedFileIsKeptUntilDeleted() {
		String uri = url("/audio/a.mp3");
		send("DOWNLOAD", "FROM_URI", uri);
		File file = new File(service().getPath(uri));
		// Clears the first download's broadcasts so the next check sees only the second request.
		broadcasts();

		send("DOWNLOAD", "FROM_URI", uri);
		List<String> again = broadcasts();
		assertTrue(again.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
		// The second request must be answered from the cache, without starting a new transfer.
		assertFalse(again.contains("FileDownloader.broadcast.DOWNLOADING"));

		send("DELETE", "FROM_URI", uri);
		assertTrue(broadcasts().contains("AudioCache.broadcast.DELETED"));
		assertFalse(file.exists());
		assertFalse(service().isCached(uri));
	}

	@Test
	public void htmlAnswerIsRefused() {
		String uri = url("/page/a.mp3");
		send("DOWNLOAD", "FROM_URI", uri);

		List<String> actions = broadcasts();
		assertTrue(actions.contains("AudioCache.broadcast.ERROR"));
		assertFalse(actions.contains("AudioCache.broadcast.DOWNLOADED"));
		// An HTML content type is rejected, and no file is left at the cached path.
		assertFalse(new File(service().getPath(uri)).exists());
	}

	@Test
	public void savedCacheLoadsBack() {
		String uri = url("/audio/a.mp3");
		send("DOWNLOAD", "FROM_URI", uri);
		String path = service().getPath(uri);
		service().setPlaybackPosition(uri, 42);
		send("SAVE_CACHE", "FILENAME", "test_cache.dat");
		// Changes after the save are not in the file
		service().setPlaybackPosition(uri, 7);
		service().setPath("http://other/b.mp3", "/b.mp3");
		assertTrue(broadcasts().contains("AudioCache.broadcast.SAVED"));

		send("LOAD_CACHE", "FILENAME", "test_cache.dat");
		assertTrue(broadcasts().contains("AudioCache.broadcast.LOADED"));
		assertEquals(path, service().getPath(uri));
		assertTrue(service().isCached(uri));
		assertEquals(42, service().getItem(uri).position);
		assertFalse(service().hasItem("http://other/b.mp3"));
	}

	@Test
	public void cancelStopsADownloadInProgress() throws Exception {
		String uri = url("/slow/a.mp3");
		app.startService(new Intent("men.couinati.muslim.AudioCache.action.DOWNLOAD", null, app,
				AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
		// The services are handed their intents, and the main looper run, until the download is under way
		for (long end = System.currentTimeMillis() + 5000; service().getStatus(uri) != CacheStatus.DOWNLOADING
				&& System.currentTimeMillis() < end; Thread.sleep(20)) {
			host.startServices();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(CacheStatus.DOWNLOADING, service().getStatus(uri));

		service().cancelDownload(uri);
		// host.run() lets the cancellation finish before the status and the file are checked.
		host.run();
		assertEquals(CacheStatus.CANCELLED, service().getStatus(uri));
		assertFalse(new File(service().getPath(uri)).exists());
	}
}
