package cz.elnotec.sumup.conetswsumup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Opens a screen the way a user does: the app starts, then MainActivity's menu. */
final class Screens {

    /**
     * Starts a fresh MainActivity, so the static fields hold the current preferences before the
     * screen opens.
     */
    static <T extends Activity> T open(int menuItem, Class<T> screen) {
        return open(Robolectric.buildActivity(MainActivity.class).setup().get(), menuItem, screen);
    }

    static <T extends Activity> T open(MainActivity main, int menuItem, Class<T> screen) {
        shadowOf(main).clickMenuItem(menuItem);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Built from the menu's own intent, so the screen gets exactly what MainActivity sends.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The "Settings" preferences that MainActivity and the screens read and write. */
    static SharedPreferences prefs() {
        // Same file name and mode as MainActivity.loadSettings.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
