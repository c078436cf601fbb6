/*
 * Clears the activity's track info flag when the dialog is cancelled, the same change the OK
 * button's listener makes.
 */
package men.couinati.muslim;

import android.content.DialogInterface;

// Back closes the track info dialog
class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Audio30998 activity;

    TrackInfoCancelListener(Audio30998 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
