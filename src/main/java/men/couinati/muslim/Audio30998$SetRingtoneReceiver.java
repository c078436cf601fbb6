/*
 * Turns the ringtone service's result broadcast into a long toast. The ringtone type extra, which
 * defaults to the phone ringtone type, picks the name put into the message. RINGTONE_SET chooses
 * the success text, and any other action shows the failure text.
 */
package men.couinati.muslim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.widget.Toast;

// Says whether the ringtone service set the track
public class Audio30998$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio30998 activity;

    public Audio30998$SetRingtoneReceiver(Audio30998 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String typeName = activity.getRingtoneTypeName(intent.getIntExtra(
                "men.couinati.muslim.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        int message = "men.couinati.muslim.SetRingtoneService.RINGTONE_SET".equals(intent.getAction())
                ? R.string.ringtone_set : R.string.unable_to_set_ringtone;
        Toast.makeText(activity, activity.getString(message, typeName), Toast.LENGTH_LONG).show();
    }
}
