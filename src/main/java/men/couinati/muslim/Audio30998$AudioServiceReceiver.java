/*
 * Reacts to broadcasts from the playback service by updating the activity it was built with. ERROR
 * is handled first and gets a toast even when no service is bound. All other actions need the
 * bound service and read fresh state from it, not from the intent's extras. STATE_CHANGED and
 * POSITION_CHANGED redraw the playback controls, and TRACK_CHANGED redraws the list and clears the
 * progress.
 */
package men.couinati.muslim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

// Shows the playback service's state on the screen
public class Audio30998$AudioServiceReceiver extends BroadcastReceiver {
    final Audio30998 activity;

    public Audio30998$AudioServiceReceiver(Audio30998 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read once, so every branch below uses the same reference; it is null before the
        // connection binds and after it drops.
        AudioService service = activity.audioService;
        String action = intent.getAction();
        if ("men.couinati.muslim.broadcast.ERROR".equals(action)) {
            activity.showToast(activity.getString(R.string.unable_to_play_track));
        }
        if (service == null) {
            return;
        }
        if ("men.couinati.muslim.broadcast.STATE_CHANGED".equals(action)) {
            // The current time blinks while paused
            if (service.getPlaybackState() == AudioService.State.PAUSED) {
                activity.startTimeBlink();
            } else {
                activity.stopTimeBlink();
            }
            // With no track, neither playing nor paused, the progress would keep a stale position,
            // so it is reset before the controls are redrawn.
            if (!service.hasTrack()) {
                activity.resetProgress();
            }
            activity.updatePlaybackUi();
        } else if ("men.couinati.muslim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            activity.setTrackTitle(service.getNowPlayingText());
        } else if ("men.couinati.muslim.broadcast.POSITION_CHANGED".equals(action)) {
            activity.updatePlaybackUi();
        } else if ("men.couinati.muslim.broadcast.TRACK_CHANGED".equals(action)) {
            // Redrawing the list lets it mark the new current track; this cast needs the list
            // adapter to be a BaseAdapter.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            activity.resetProgress();
        }
    }
}
