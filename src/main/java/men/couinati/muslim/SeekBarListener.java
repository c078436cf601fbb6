/*
 * Only user drags move playback: the progress value becomes the seek position and is shown as the
 * current time. Changes made by code, or made while no service is bound, are ignored.
 */
package men.couinati.muslim;

import android.widget.SeekBar;

// Seeks the playing track when the user moves the seek bar
public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio30998 activity;

    public SeekBarListener(Audio30998 activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser  &&  activity.audioService != null) {
            activity.audioService.seekTo(progress);
            activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
