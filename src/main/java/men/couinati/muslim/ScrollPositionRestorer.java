package men.couinati.muslim;

import android.widget.ScrollView;

// Scrolls the track info back to where it was before the screen was created again
class ScrollPositionRestorer implements Runnable {
    final Audio30998 activity;
    final ScrollView scrollView;

    ScrollPositionRestorer(Audio30998 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);

        // Only once: the next track's info starts at the top
        activity.trackInfoScrollY = 0;
    }
}
