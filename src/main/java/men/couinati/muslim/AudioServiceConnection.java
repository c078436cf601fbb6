/*
 * Stores the AudioService from the binder in the activity when binding completes and sets the
 * bound flag. It then redraws the mode indicators and playback controls from the live service.
 * When the connection drops, the reference is cleared, so activity code must check for null.
 */
package men.couinati.muslim;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Hands the bound playback service to the screen
public class AudioServiceConnection implements ServiceConnection {
    final Audio30998 activity;

    public AudioServiceConnection(Audio30998 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioService = (AudioService) ((ServiceBinder) binder).service;
        activity.serviceBound = true;
        activity.updateModeIndicators();
        activity.updatePlaybackUi();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.audioService = null;
        activity.serviceBound = false;
    }
}
