package men.couinati.muslim;

// Closes a progress dialog that has no track to get info for
class TrackInfoResetRunnable implements Runnable {
    final Audio30998 activity;

    TrackInfoResetRunnable(Audio30998 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.pendingTrack == null) {
            activity.removeDialog(Audio30998.UTILITY_DIALOG);
        }
    }
}
