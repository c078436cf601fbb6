/*
 * Handles the playlist manager's broadcasts for the activity. A loaded or expanded playlist is
 * fetched from the manager's static current playlist. It then gets the screen's repeat and
 * playlist modes, is handed to the service, is stored in the activity and is shown.
 * PLAYLIST_NOT_LOADED starts an expansion instead. The progress indicator is hidden after a load,
 * an expansion or an error, but not after PLAYLIST_NOT_LOADED.
 */
package men.couinati.muslim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Takes the playlist manager's results into the screen
public class Audio30998$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio30998 activity;

    public Audio30998$PlaylistManagerReceiver(Audio30998 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("men.couinati.muslim.Audio30998.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
                ||  "men.couinati.muslim.Audio30998.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            Playlist newPlaylist = Audio30998_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                // The screen's modes apply to the new playlist
                newPlaylist.setRepeatMode(activity.getRepeatMode());
                // Shuffling only when the mode changes keeps an order that is already shuffled;
                // for example, a SHUFFLE playlist under a SHUFFLE screen keeps its order.
                if (newPlaylist.getPlaylistMode() != activity.getPlaylistMode()) {
                    newPlaylist.setPlaylistMode(activity.getPlaylistMode());
                    if (newPlaylist.getPlaylistMode() == PlaylistMode.SHUFFLE) {
                        newPlaylist.shuffle();
                    }
                }
                activity.updateServicePlaylist(newPlaylist);
                activity.playlist = newPlaylist;
                activity.refreshList(activity.getListView());
            }
            // Hidden even when the manager gives no playlist, so a load that yields nothing still
            // clears the indicator.
            activity.hideProgressIndicator();
        } else if ("men.couinati.muslim.Audio30998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Nothing saved, or too old: expand the app's tracks again
            activity.expandPlaylist();
        } else if ("men.couinati.muslim.Audio30998.PlaylistManager.broadcast.ERROR".equals(action)) {
            activity.hideProgressIndicator();
        }
    }
}
