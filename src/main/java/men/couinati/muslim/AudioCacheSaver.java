/*
 * An intent service that marshals the AUDIO_CACHE map extra into a parcel and writes those bytes
 * to the FILENAME file in app-private storage, replacing earlier contents. It then broadcasts
 * SAVED, or ERROR if writing throws. The filename is attached so a receiver can tell which save
 * finished.
 */
package men.couinati.muslim;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

// Writes the AUDIO_CACHE map to the app's private file FILENAME
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override// IntentService
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("men.couinati.muslim.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("men.couinati.muslim.extra.AUDIO_CACHE");
		String result = "SAVED";
		Parcel parcel = Parcel.obtain();
		try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			// The map writes itself in the layout its CREATOR reads, which AudioCacheLoader
			// depends on.
			cache.writeToParcel(parcel, 0);
			out.write(parcel.marshall());
		} catch (IOException e) {
			result = "ERROR";
		} finally {
			parcel.recycle();
		}
		Intent done = new Intent("men.couinati.muslim.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(done.putExtra("men.couinati.muslim.extra.FILENAME", filename));
	}
}
