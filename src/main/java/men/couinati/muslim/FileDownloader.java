/*
 * An intent service that downloads one URL per intent to a file path on its worker thread. It
 * broadcasts DOWNLOADING before starting, then DOWNLOADED, CANCELLED or ERROR, each carrying
 * FROM_URI. Cancelling crosses threads: onStartCommand runs on the main thread and records the URI
 * at once in a volatile field, which the copy loop checks after every read. The CANCEL intent is
 * itself queued behind the pending downloads, so when the worker reaches it all earlier downloads
 * are done and the field is cleared.
 */
package men.couinati.muslim;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

// Downloads FROM_URI to TO_PATH, one file at a time
public class FileDownloader extends IntentService {
	private static final String EXTRA = "men.couinati.muslim.extra.";
	private static final String BROADCAST = "men.couinati.muslim.FileDownloader.broadcast.";
	private static final String CANCEL = "men.couinati.muslim.FileDownloader.action.CANCEL";

	// The URI whose download is to stop
	private volatile String cancelUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override// Service
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (CANCEL.equals(intent.getAction()))
			cancelUri = intent.getStringExtra(EXTRA + "FROM_URI");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override// IntentService
	protected void onHandleIntent(Intent intent) {
		if (CANCEL.equals(intent.getAction())) {
			// The downloads queued before the cancel are over
			cancelUri = null;
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		File file = new File(toPath);
		broadcast(new Intent(BROADCAST + "DOWNLOADING").putExtra(EXTRA + "TO_PATH", toPath), fromUri);

		Intent result;
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(fromUri).openConnection();
			try {
				connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
				int code = connection.getResponseCode();
				// Any status outside 200 to 299 fails: 404 / 100 is 4 and throws, while 206 / 100
				// is 2 and passes.
				if (code / 100 != 2) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

				// String.valueOf turns a missing type into the text null, and parameters are
				// dropped, so "Audio/MPEG; charset=x" becomes "audio/mpeg".
				String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.US);
				ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				if (refused != null && refused.contains(type)) throw new IOException("Unacceptable type " + type);

				// Declared outside the try so the check below can tell how the loop ended.
				int n;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					while ((n = in.read(buffer)) != -1 && !fromUri.equals(cancelUri)) out.write(buffer, 0, n);
				}
				// n is -1 only when the stream ended; a cancel leaves the last count read, so any
				// other value means cancelled.
				if (n != -1) {
					file.delete();
					result = new Intent(BROADCAST + "CANCELLED");
				} else {
					result = new Intent(BROADCAST + "DOWNLOADED")
							.putExtra(EXTRA + "TO_PATH", toPath)
							.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// No partial file is left
			file.delete();
			result = new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
		}
		broadcast(result, fromUri);
	}

	private void broadcast(Intent intent, String fromUri) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent.putExtra(EXTRA + "FROM_URI", fromUri));
	}
}
