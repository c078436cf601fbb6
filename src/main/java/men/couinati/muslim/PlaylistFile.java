/*
 * write turns the playlist given to the constructor into JSON bytes, and read parses saved JSON
 * back. Both keep the last JSONObject and its timestamp in fields for the caller. write stamps the
 * current time. read opens a file from the app's private storage, gathers it in 4096-byte chunks
 * and takes timestamp from the stored value. A volatile state follows the read: running while it
 * goes, done on success, error on bad JSON, and left as cancelled if cancelled.
 */
package men.couinati.muslim;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

// A playlist saved as JSON in the app's private files, with the time it was written
public class PlaylistFile {
    volatile TaskState state = TaskState.PENDING;
    long timestamp;
    JSONObject json;
    private final Playlist playlist;

    public PlaylistFile() {
        this(null);
    }

    public PlaylistFile(Playlist playlist) {
        this.playlist = playlist;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    /**
     * Each track becomes an object with its uri, text fields and track type name. A null field is
     * dropped by JSONObject.put rather than stored, so readers must treat absent keys as null.
     */
    void write(DataOutputStream out) throws IOException {
        try {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
                        .put("description", item.getDescription()).put("album", item.getAlbum())
                        .put("artist", item.getArtist()).put("year", item.getYear())
                        .put("type", item.getTrackType().name()));
            }
            timestamp = System.currentTimeMillis();
            json = new JSONObject().put("timestamp", timestamp).put("id", playlist.getId())
                    .put("name", playlist.getName()).put("description", playlist.getDescription())
                    .put("author", playlist.getAuthor()).put("category", playlist.getCategory())
                    .put("language", playlist.getLanguage()).put("owner", playlist.owner)
                    .put("playlistMode", playlist.getPlaylistMode().name())
                    .put("repeatMode", playlist.getRepeatMode().name())
                    .put("currentIndex", playlist.getCurrentIndex())
                    .put("order", new JSONArray(playlist.order)).put("tracks", tracks);
        } catch (JSONException e) {
            // JSON errors come out as IOException, so callers handle a single exception type.
            throw new IOException(e);
        }
        out.write(json.toString().getBytes("UTF-8"));
    }

    // Throws FileNotFoundException when nothing was saved under that name
    void read(Context ctx, String fileName) throws IOException {
        state = TaskState.RUNNING;
        InputStream in = ctx.openFileInput(fileName);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The cancel check runs between chunks, so a cancelled read stops early and leaves
            // json and timestamp as they were.
            for (int n; (n = in.read(buffer)) != -1  &&  !isCancelled(); ) {
                bytes.write(buffer, 0, n);
            }
            if (!isCancelled()) {
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = TaskState.DONE;
            }
        } catch (JSONException e) {
            // A malformed file, or one lacking a timestamp, ends in the error state without
            // throwing. IO errors still propagate, and the stream is closed in every case.
            state = TaskState.ERROR;
        } finally {
            in.close();
        }
    }
}
