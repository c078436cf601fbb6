package men.couinati.muslim;

// How a playlist was made
public enum PlaylistType {
    AUTOMATIC
}
