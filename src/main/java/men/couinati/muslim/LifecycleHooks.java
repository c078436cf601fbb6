package men.couinati.muslim;

import android.app.Activity;

// Hook points in the screen's life cycle: left empty, nothing in the app says what they do
public final class LifecycleHooks {
    private LifecycleHooks() {
    }

    static void onCreate(Activity activity) {
    }

    static void onStart(Activity activity) {
    }

    static void onRestart() {
    }

    static void onResume(Activity activity) {
    }

    static void onPause(Activity activity) {
    }

    static void onStop(Activity activity) {
    }

    static void onDestroy(Activity activity) {
    }

    static void onBackPressed(Activity activity) {
    }
}
