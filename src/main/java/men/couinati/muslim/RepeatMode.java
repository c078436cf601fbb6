package men.couinati.muslim;

// What plays when a track ends
public enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}
