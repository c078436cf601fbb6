/*
 * Each run flips the current time view between visible and invisible, so repeated runs make it
 * blink. Scheduling the runs is left to the caller, and a missing view is skipped.
 */
package men.couinati.muslim;

import android.view.View;

// Blinks the current time while playback is paused
public class CurrentTimeBlinker implements Runnable {
    final Audio30998 activity;

    public CurrentTimeBlinker(Audio30998 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        View view = activity.currentTimeView;
        if (view != null) {
            view.setVisibility((view.getVisibility() == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
