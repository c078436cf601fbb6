/*
 * Builds the app's bare alert dialog titled with the app name; the null listener on OK means the
 * button only dismisses it.
 */
package men.couinati.muslim;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

// The app's plain dialog
public final class DialogHelper {
    private DialogHelper() {
    }

    static Dialog createDialog(Activity activity) {
        return new AlertDialog.Builder(activity).setTitle(R.string.app_name)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
