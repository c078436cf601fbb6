/*
 * An intent service that reads the file named by the FILENAME extra from app-private storage and
 * unmarshals its bytes into a parcel. It then rebuilds an AudioCacheMap through that class's
 * CREATOR. It answers with one broadcast carrying the filename: LOADED with the map, or ERROR when
 * reading throws an IOException.
 */
package men.couinati.muslim;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

// Reads back the map AudioCacheSaver wrote to FILENAME
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override// IntentService
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("men.couinati.muslim.extra.FILENAME");
		Intent result = new Intent("men.couinati.muslim.AudioCacheLoader.broadcast.ERROR");
		Parcel parcel = Parcel.obtain();
		try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
			// The buffer is sized from the file's length so one readFully call takes the whole
			// file; the length is cast to int.
			byte[] data = new byte[(int)getFileStreamPath(filename).length()];
			in.readFully(data);
			parcel.unmarshall(data, 0, data.length);
			// Unmarshalling leaves the position at the end, so it is rewound to 0 for the CREATOR
			// to read from the start.
			parcel.setDataPosition(0);
			result = new Intent("men.couinati.muslim.AudioCacheLoader.broadcast.LOADED")
					.putExtra("men.couinati.muslim.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
		} catch (IOException e) {
			// No saved cache: the ERROR broadcast says so
		} finally {
			parcel.recycle();
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result.putExtra("men.couinati.muslim.extra.FILENAME", filename));
	}
}
