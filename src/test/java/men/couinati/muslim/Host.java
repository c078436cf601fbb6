package men.couinati.muslim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

// Android's part, played by Robolectric: runs the services the app starts or binds, one instance each as
// Android keeps them, and waits for the work the app gives other threads.
final class Host {
    // Robolectric has no decoder: its media player gives every track this length
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers are keyed by class name and created on first use, so every later intent and call
     * reaches the same instance.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Each start command gets a new, higher start id.
     */
    private int startId;

    Host() {
        // A new process, on a device whose external storage is mounted
        Audio30998_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source gets a length of TRACK_MILLIS and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The screen binds the playback service
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
    }

    Service service(String name) {
        return controller(name).get();
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(service(type.getName()));
    }

    private ServiceController<?> controller(String name) {
        return services.computeIfAbsent(name, n -> {
            try {
                // The service is created but not started; startServices delivers its intents.
                return Robolectric.buildService(Class.forName(n).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    // Starts the screen as the launcher does and runs until nothing is pending
    ActivityController<Audio30998> start() {
        ActivityController<Audio30998> screen = Robolectric.buildActivity(Audio30998.class).setup();
        run();
        return screen;
    }

    // Hands the services the intents started since the last call; true if there were any
    boolean startServices() {
        boolean started = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; started = true) {
            controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
        }
        return started;
    }

    // Runs the main looper, the services the app started and the other threads until all is quiet
    void run() {
        // Bounded by 20 s of wall time, even if the work never settles.
        long end = System.currentTimeMillis() + 20000;
        // Quiet only after three passes in a row find nothing to do, since work on one thread can
        // start work on another.
        for (int quiet = 0; quiet < 3  &&  System.currentTimeMillis() < end; ) {
            boolean busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            busy |= startServices();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Only live background loopers are idled here; the main looper was idled above.
                if (looper != Looper.getMainLooper()  &&  looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // AsyncTask work runs on real threads. The pass counts as busy while any task is
            // active or queued.
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            busy |= tasks.getActiveCount() > 0  ||  !tasks.getQueue().isEmpty()
                    ||  !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(busy ? 20 : 5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
