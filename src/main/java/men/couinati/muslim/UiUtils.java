/*
 * Static helpers for screens with an ActionBarSherlock bar. The theme comes from the application
 * info, and the title is always the app name, whatever theme is passed. The home button is shown
 * as up and closes the screen when pressed.
 */
package men.couinati.muslim;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

// Action bar and title helpers shared by the app's screens
public final class UiUtils {
    private UiUtils() {
    }

    // The theme the app is styled with
    static int getThemeStyle(Context ctx) {
        return ctx.getApplicationInfo().theme;
    }

    static String getTitle(Context ctx, int themeStyle) {
        return ctx.getString(R.string.app_name);
    }

    static void setupActionBar(ActionBar actionBar, boolean homeAsUp, int theme) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        actionBar.setHomeButtonEnabled(homeAsUp);
    }

    static void applyActionBarStyle(Activity activity, ActionBar actionBar, int themeStyle) {
        actionBar.setTitle(getTitle(activity, themeStyle));
    }

    static void updateActionBar(ActionBar actionBar, int themeStyle) {
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    // Home goes back
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        // Returns true only for the home item, after finishing the activity, so every other item
        // is left to the caller's own handling.
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
