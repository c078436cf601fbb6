/*
 * Holds a playlist read from JSON: its descriptive fields, its tracks, a shuffle order, the
 * current track and the shuffle and repeat modes. previous and next step through positions in the
 * play order, and positionOf and trackAt turn those positions into track indices. In sequential
 * mode a position is the same as a track index. In shuffle mode the order list maps each position
 * to a track index. currentIndex is -1 until a valid track is set, and the stepping methods treat
 * -1 as "start at position 0".
 */
package men.couinati.muslim;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// A list of tracks, the current one, and the order and repeat mode they play in
public class Playlist {
    String id;
    String name;
    String description;
    String author;
    String category;
    String language;
    String owner;
    /**
     * Only AUTOMATIC exists, so every playlist has this type.
     */
    PlaylistType type = PlaylistType.AUTOMATIC;
    final List<AudioItem> items = new ArrayList<AudioItem>();
    // Play order in shuffle mode: the indices of all tracks, each once
    final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no current track; setCurrentTrack keeps this field either -1 or a valid index.
     */
    private int currentIndex = -1;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Only stored and returned here; nothing in this class reads it to decide anything.
     */
    private AudioService.State playerState = AudioService.State.IDLE;

    Playlist() {
    }

    // Playlist read from its file
    public Playlist(PlaylistFile file, Context ctx) {
        // Missing text fields become null, not empty, because each optString call passes null as
        // its fallback.
        JSONObject json = file.json;
        id = json.optString("id", null);
        name = json.optString("name", null);
        description = json.optString("description", null);
        author = json.optString("author", null);
        category = json.optString("category", null);
        language = json.optString("language", null);
        owner = json.optString("owner", null);
        JSONArray tracks = json.optJSONArray("tracks");
        for (int i = 0; tracks != null  &&  i < tracks.length(); i++) {
            JSONObject t = tracks.optJSONObject(i);
            items.add(new AudioItem(t.optString("uri", null), t.optString("title", null),
                    t.optString("description", null), t.optString("album", null), t.optString("artist", null),
                    t.optString("year", null),
                    AudioItem.TrackType.valueOf(t.optString("type", AudioItem.TrackType.ASSET.name()))));
        }
        JSONArray saved = json.optJSONArray("order");
        for (int i = 0; saved != null  &&  i < saved.length(); i++) {
            order.add(saved.optInt(i));
        }
        // Only the count is checked. A saved order for 3 tracks is kept as read, but one of length
        // 2 is replaced with the identity order 0, 1, 2.
        if (order.size() != items.size()) {
            resetOrder();
        }
        // valueOf throws on an unknown mode name, so a bad saved value fails the whole
        // constructor.
        playlistMode = PlaylistMode.valueOf(json.optString("playlistMode", PlaylistMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        // A missing or out-of-range saved index leaves currentIndex at -1, because setCurrentTrack
        // ignores invalid values.
        setCurrentTrack(json.optInt("currentIndex", -1));
    }

    /**
     * Rebuilds the identity order, so shuffle mode plays tracks in list order until shuffle() is
     * called.
     */
    final void resetOrder() {
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getAuthor() {
        return author;
    }

    public String getCategory() {
        return category;
    }

    public String getLanguage() {
        return language;
    }

    // The asset folder of the tracks: the name's part before its last slash
    public String getFolder() {
        // slash > 0 rather than >= 0, so a name starting with its only slash gives an empty
        // folder; "a/b/c" gives "a/b".
        int slash = (name != null) ? name.lastIndexOf('/') : -1;
        return (slash > 0) ? name.substring(0, slash) : "";
    }

    public int getItemCount() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0  &&  index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentTrack(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentTrack(int index) {
        // The -1 check stops -1 from ever counting as current, even while no track is set.
        return index != -1  &&  index == currentIndex;
    }

    // Position of a track in the play order
    private int positionOf(int index) {
        // In shuffle mode with order [2, 0, 1], track 0 is at position 1.
        return (playlistMode == PlaylistMode.SHUFFLE) ? order.indexOf(index) : index;
    }

    private int trackAt(int position) {
        return (playlistMode == PlaylistMode.SHUFFLE) ? order.get(position) : position;
    }

    // Moves to the track before the current one, wrapping to the last; returns its index
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // With no current track this lands on position 0. Otherwise it steps back one position,
        // and a result of -1 wraps to the last position: with 3 tracks in sequential mode, going
        // back from track 0 gives track 2.
        int position = (currentIndex == -1) ? 0 : positionOf(currentIndex) - 1;
        currentIndex = trackAt((position < 0) ? items.size() - 1 : position);
        return currentIndex;
    }

    // Moves to the track after the current one; returns its index, or -1 when playback ends here
    public int next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return -1;
        }
        // When a track ends under ONE_TRACK repeat, the same index comes back, but a manual skip
        // still moves on.
        if (mode == AdvanceMode.AUTOMATIC  &&  repeatMode == RepeatMode.ONE_TRACK  &&  currentIndex != -1) {
            return currentIndex;
        }
        int position = (currentIndex == -1) ? 0 : positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // Playback stops only when a track ends automatically with repeat OFF. In that case
            // currentIndex is left unchanged, so with 3 tracks and track 2 current, automatic next
            // returns -1 and track 2 stays current. A manual next, or ALL_TRACKS repeat, wraps to
            // position 0.
            if (mode == AdvanceMode.AUTOMATIC  &&  repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        // In shuffle mode with order [2, 0, 1] and track 0 current, the position goes from 1 to 2,
        // and trackAt(2) gives track 1.
        currentIndex = trackAt(position);
        return currentIndex;
    }

    public void shuffle() {
        // Only the play order is shuffled. Items and currentIndex stay as they are, so the current
        // track is kept but its position changes.
        Collections.shuffle(order);
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null  &&  order.equals(other.order);
    }

    public boolean isSamePlaylist(Playlist other) {
        // A playlist with a null id never counts as the same, not even compared with itself.
        return other != null  &&  id != null  &&  id.equals(other.id);
    }

    // The same playlist with the same tracks
    public boolean matches(Playlist other) {
        if (!isSamePlaylist(other)  ||  items.size() != other.items.size()) {
            return false;
        }
        // Tracks are compared pair by pair in list order, so the same tracks in a different order
        // do not match.
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // A null uri skips the loop and gives -1.
        for (int i = 0; uri != null  &&  i < items.size(); i++) {
            if (uri.equals(items.get(i).getUri())) {
                return i;
            }
        }
        return -1;
    }

    public void setPlaylistMode(PlaylistMode mode) {
        playlistMode = mode;
    }

    public PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    public void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setPlaybackState(AudioService.State state) {
        playerState = state;
    }

    public AudioService.State getPlayerState() {
        return playerState;
    }

    // The audio cache keeps a track under its URI
    public String getCacheKey(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.getUri() : null;
    }

    // Nothing to prepare: a playlist holds all its state
    public static void prepare() {
    }

    // The app's track arrays hold tracks to expand
    public static boolean isExpandable(Context ctx) {
        return ctx.getResources().getStringArray(R.array.Audio30998_track_files).length > 0;
    }
}
