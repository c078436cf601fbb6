/*
 * An immutable description of one playlist track that can travel in intents as a Parcelable. Its
 * TrackType decides how the track is handled. ASSET tracks are opened from the app's assets under
 * the playlist folder, only STREAM tracks may be cached, and LIVE_STREAM tracks show their URI in
 * labels. Two items are the same when their URIs match, whether or not they are one object.
 */
package men.couinati.muslim;

import android.os.Parcel;
import android.os.Parcelable;

// One track of a playlist
public class AudioItem implements Parcelable {
    // Where a track comes from
    public enum TrackType {
        ASSET,
        FILE,
        STREAM,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private final String uri;
    private final String title;
    private final String description;
    private final String album;
    private final String artist;
    private final String year;
    private final TrackType trackType;

    public AudioItem(String uri, String title, String description, String album, String artist, String year,
            TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.trackType = trackType;
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getYear() {
        return year;
    }

    public TrackType getTrackType() {
        return trackType;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    // A bundled track's path among the assets: in the playlist's folder, if it has one
    String getAssetPath(String folder) {
        // For example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null or empty folder
        // leaves the uri as it is.
        return (folder != null  &&  folder.length() > 0) ? folder + "/" + uri : uri;
    }

    // Only remote files can be downloaded to the cache
    public boolean isCacheable() {
        return trackType == TrackType.STREAM;
    }

    // A live stream is known by its URI
    public boolean showUriInLabel() {
        return trackType == TrackType.LIVE_STREAM;
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same. Otherwise both need equal URIs and the first's must be
        // non-null, so two separate items with null URIs differ.
        return a == b  ||  (a != null  &&  b != null  &&  a.uri != null  &&  a.uri.equals(b.uri));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The seven fields are written in constructor order, which createFromParcel depends on;
        // the type goes by name, so trackType must not be null here.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so each readString fills the parameter in
            // the order the fields were written.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
