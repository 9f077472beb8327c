package cz.elnotec.sumup.conetswsumup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;

/** Opens a screen the way a user does: the app starts, then MainActivity's menu. */
final class Screens {

    static <T extends Activity> T open(int menuItem, Class<T> screen) {
        return open(Robolectric.buildActivity(MainActivity.class).setup().get(), menuItem, screen);
    }

    static <T extends Activity> T open(MainActivity main, int menuItem, Class<T> screen) {
        shadowOf(main).clickMenuItem(menuItem);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
