package men.couinati.muslim;

// How the player gets its tracks
public enum PlayerMode {
    STREAM
}
