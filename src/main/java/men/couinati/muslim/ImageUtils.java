/*
 * Sets an image view's picture from a drawable resource, fetched with no theme because null is
 * passed.
 */
package men.couinati.muslim;

import android.content.res.Resources;
import android.widget.ImageView;

// Image loading helpers
public final class ImageUtils {
    private ImageUtils() {
    }

    static void loadImage(ImageView view, Resources resources, int resId) {
        view.setImageDrawable(resources.getDrawable(resId, null));
    }
}
