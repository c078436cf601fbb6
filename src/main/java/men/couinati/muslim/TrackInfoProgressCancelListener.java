/*
 * Cancels any running info task with interruption allowed and drops the activity's reference to
 * it. It clears the pending track even when no task was running.
 */
package men.couinati.muslim;

import android.content.DialogInterface;

// Cancelling the progress dialog stops reading the track info
class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
    final Audio30998 activity;

    TrackInfoProgressCancelListener(Audio30998 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.infoTask != null) {
            activity.infoTask.cancel(true);
            activity.infoTask = null;
        }
        activity.pendingTrack = null;
    }
}
