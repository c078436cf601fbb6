/*
 * Stores the AudioCacheService from the binder in the activity once bound, and clears it on
 * disconnect. Unlike AudioServiceConnection, it sets no bound flag and redraws nothing, so
 * audioCacheService needs a null check before use.
 */
package men.couinati.muslim;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Hands the bound audio cache service to the screen
public class CacheServiceConnection implements ServiceConnection {
    final Audio30998 activity;

    public CacheServiceConnection(Audio30998 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.audioCacheService = null;
    }
}
