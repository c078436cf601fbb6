package men.couinati.muslim;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

// Reads a track's info in the background and hands it to the callback:
// title, artist, album, year and Shoutcast text, or null when it cannot be read
abstract class InfoTask extends AsyncTask<Object, Void, String[]> implements CancelableTask {
    final FileInfoCallback callback;

    InfoTask(FileInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(Object... params) {
        try {
            return read(params[0]);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String[] info) {
        callback.onInfo(info);
    }

    // Reads the track's metadata, once setDataSource has handed the track to the retriever
    String[] read(Object source) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, source);
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                    null
            };
        } finally {
            retriever.release();
        }
    }

    // Done by the file and asset tasks; the stream task reads its own way
    void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
    }
}
