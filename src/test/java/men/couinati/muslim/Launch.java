/*
 * Starts the screen on Robolectric through Host and prints what a user would see: the action bar
 * title, each track row's two text lines, the player's track title, and the controls that are
 * shown. It then draws the window into a bitmap and writes it to target/screen.png. This launch
 * test makes no assertions; its output is the printed text and the picture.
 */
package men.couinati.muslim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

// The app's start (mvn -q test -Dtest=Launch): Robolectric is the device. Prints what the screen shows
// and draws its window to target/screen.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        // Host.start() sets up the activity and then runs until the services and background work
        // are quiet, so the list and the player are filled before anything is read.
        Audio30998 screen = new Host().start().get();
        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        ListView list = screen.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built through the adapter, not taken from the ListView's laid-out
            // children, so rows outside the visible area are printed as well.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("Track " + (i + 1) + ": " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                    + " | " + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        System.out.println("Player: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
        StringBuilder controls = new StringBuilder("Controls:");
        for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next,
                R.id.indicator_repeat, R.id.seekbar, R.id.time_current, R.id.time_total}) {
            // Only controls that are actually shown are listed, by their resource entry names,
            // such as "play".
            if (screen.findViewById(id).isShown()) {
                controls.append(' ').append(screen.getResources().getResourceEntryName(id));
            }
        }
        System.out.println(controls);

        View window = screen.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, so the whole window fits in it.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // The quality value 100 has no effect for PNG, because PNG compression is lossless.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }
}
