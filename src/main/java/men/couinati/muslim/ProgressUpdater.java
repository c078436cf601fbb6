package men.couinati.muslim;

import android.widget.SeekBar;

// Moves the seek bar and the times on while playing; updatePlaybackUi posts it again
public class ProgressUpdater implements Runnable {
    final Audio30998 activity;

    public ProgressUpdater(Audio30998 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        SeekBar seekBar = activity.seekBar;
        if (seekBar != null) {
            // Keep one update pending, however many were posted
            seekBar.removeCallbacks(this);
        }
        activity.updatePlaybackUi();
    }
}
