/*
 * Runs on the IntentService worker thread for each intent and reads the track, its asset folder
 * and the ringtone type from the extras, with TYPE_RINGTONE as the default. The type picks the
 * public folder and the media store flags. The track is inserted as a new audio row, its bytes are
 * copied in, and the row becomes the system default for that type. Either way, one broadcast in
 * the default category carries the type: RINGTONE_SET with the new uri, or ERROR with the
 * exception's text.
 */
package men.couinati.muslim;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

// Makes a track the default ringtone, notification or alarm sound
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("men.couinati.muslim.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("men.couinati.muslim.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("men.couinati.muslim.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent("men.couinati.muslim.SetRingtoneService.RINGTONE_SET");
        try {
            // Notification and alarm types get their own folders, and any other type value goes to
            // Ringtones.
            String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            // The file name is the uri's last path segment, and its extension is also used to
            // guess the MIME type.
            String name = Uri.parse(item.getUri()).getLastPathSegment();
            // Assets open from the folder given in the extras, and other tracks open through the
            // content resolver from their uri.
            InputStream in = item.isAsset() ? getAssets().open(item.getAssetPath(folder))
                    : getContentResolver().openInputStream(Uri.parse(item.getUri()));

            // Add it to the media store as that kind, in the public folder of its kind, and copy it there
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // Only the flag matching the type is set, so another type value sets none of the
            // three.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // The try-with-resources closes both the input and the output stream even when copying
            // fails.
            try (InputStream source = in; OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = source.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.putExtra("men.couinati.muslim.SetRingtoneService.URI", String.valueOf(uri));
        } catch (IOException | RuntimeException e) {
            result = new Intent("men.couinati.muslim.SetRingtoneService.ERROR");
            result.putExtra("men.couinati.muslim.SetRingtoneService.ERROR_MESSAGE", e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("men.couinati.muslim.SetRingtoneService.RINGTONE_TYPE", type);
        sendBroadcast(result);
    }
}
