/*
 * Clears the activity's showingTrackInfo flag on any button click, whatever index arrives, as
 * cancelling the dialog does.
 */
package men.couinati.muslim;

import android.content.DialogInterface;

// OK closes the track info dialog
class TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Audio30998 activity;

    TrackInfoOkListener(Audio30998 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
