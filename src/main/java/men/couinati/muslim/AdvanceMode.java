package men.couinati.muslim;

// Who moves to the next track: the user, or the end of the current track
public enum AdvanceMode {
    MANUAL,
    AUTOMATIC
}
