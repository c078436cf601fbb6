package men.couinati.muslim;

import android.app.Activity;

// Hook point at the screen's start: left empty, nothing in the app says what it checks
public final class StartupChecks {
    private StartupChecks() {
    }

    static void run(Activity activity) {
    }
}
