package men.couinati.muslim;

// Order in which a playlist is played
public enum PlaylistMode {
    SEQUENTIAL,
    SHUFFLE
}
