package men.couinati.muslim;

import android.widget.Toast;

// Closes the progress dialog and says the track's info could not be read
class TrackInfoErrorRunnable implements Runnable {
    final Audio30998 activity;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio30998 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.infoTask = null;
        activity.pendingTrack = null;
        activity.removeDialog(Audio30998.UTILITY_DIALOG);
        Toast.makeText(activity, activity.getString(R.string.could_not_get_track_info, item.getTitle()),
                Toast.LENGTH_LONG).show();
    }
}
