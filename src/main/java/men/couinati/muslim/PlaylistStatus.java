package men.couinati.muslim;

// What the playlist manager is doing, or last did, with the playlist
public enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have a running, success, error and cancelled value.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
