/*
 * Wraps a new Playlist whose id and name come from the constructor. Chained setters fill its text
 * fields, addTracks appends one AudioItem per file, and build resets the play order before handing
 * the playlist over. A volatile state goes from pending to running in addTracks and to done in
 * build. cancel stops addTracks before the next track and makes build return null.
 */
package men.couinati.muslim;

// Fills a playlist with the tracks named in the app's arrays
public class PlaylistExpander {
    private final Playlist playlist = new Playlist();
    private volatile TaskState state = TaskState.PENDING;

    public PlaylistExpander(String id, String name) {
        playlist.id = id;
        playlist.name = name;
    }

    public PlaylistExpander setDescription(String description) {
        playlist.description = description;
        return this;
    }

    public PlaylistExpander setAuthor(String author) {
        playlist.author = author;
        return this;
    }

    public PlaylistExpander setCategory(String category) {
        playlist.category = category;
        return this;
    }

    public PlaylistExpander setLanguage(String language) {
        playlist.language = language;
        return this;
    }

    // One track a file; a missing title, description or type is left blank or taken as an asset
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        state = TaskState.RUNNING;
        for (int i = 0; i < files.length  &&  !isCancelled(); i++) {
            // Titles and descriptions shorter than files give null for the missing entries. A
            // given type must match a TrackType name exactly, or valueOf throws
            // IllegalArgumentException. Example: three files and two types make the third track an
            // asset.
            playlist.items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), null, null, null,
                    (i < types.length) ? AudioItem.TrackType.valueOf(types[i]) : AudioItem.TrackType.ASSET));
        }
        return this;
    }

    private static String entry(String[] values, int i) {
        return (i < values.length) ? values[i] : null;
    }

    // The expanded playlist, or null when cancelled
    public Playlist build() {
        if (isCancelled()) {
            return null;
        }
        playlist.resetOrder();
        state = TaskState.DONE;
        return playlist;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public void cancel() {
        state = TaskState.CANCELLED;
    }
}
