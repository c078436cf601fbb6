package men.couinati.muslim;

import android.content.Context;

// Finds a theme by its name
public class ThemeHelper {
    // The app's own style of that name, else the app's theme
    int resolveTheme(Context ctx, String name) {
        int theme = ctx.getResources().getIdentifier(name, "style", ctx.getPackageName());
        return (theme != 0) ? theme : UiUtils.getThemeStyle(ctx);
    }
}
