package men.couinati.muslim;

import android.os.Handler;

// Runs a task on the UI thread every delayMillis while running
public class RepeatingTask implements Runnable {
    final Handler handler = new Handler();
    final Runnable runnable = this;
    final long delayMillis = 500L;
    boolean running;
    private final Runnable task;

    public RepeatingTask(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
        if (running) {
            handler.postDelayed(runnable, delayMillis);
        }
    }
}
