/*
 * Chained setters collect a playlist's name, context, type, modes and owner, and each returns the
 * builder. build then copies them into a new Playlist. The defaults are automatic type, sequential
 * play and no repeat, so only a context and a name must be supplied.
 */
package men.couinati.muslim;

import android.content.Context;

// Builds an empty playlist that the playlist manager expands with the app's tracks
public class PlaylistBuilder {
    private Context context;
    private String name;
    private PlaylistType type = PlaylistType.AUTOMATIC;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String owner;

    public PlaylistBuilder(Context context) {
        this.context = context;
    }

    public PlaylistBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public PlaylistBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public PlaylistBuilder setType(PlaylistType type) {
        this.type = type;
        return this;
    }

    public PlaylistBuilder setPlaylistMode(PlaylistMode mode) {
        playlistMode = mode;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
        return this;
    }

    public PlaylistBuilder setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    // No playlist without a name: the name is its id and holds its folder
    public Playlist build() {
        // A null context, or a null or empty name, gives null instead of a playlist, so callers
        // must check the result. The context is only checked here and is never copied into the
        // playlist.
        if (context == null  ||  name == null  ||  name.length() == 0) {
            return null;
        }
        Playlist playlist = new Playlist();
        playlist.id = name;
        playlist.name = name;
        playlist.type = type;
        playlist.owner = owner;
        playlist.setPlaylistMode(playlistMode);
        playlist.setRepeatMode(repeatMode);
        return playlist;
    }
}
