/*
 * Tests the licence check against a local register server and the koupit screen it leads to. The
 * server and a fixed ANDROID_ID are set up before MainActivity starts, because onCreate reads the
 * id and queries the server. The tests cover the demo reply copied into PREFERENCE_*, the screen's
 * views and the purchase link it builds, and result code 1 for back and up.
 */
package cz.elnotec.sumup.conetswsumup;

import static cz.elnotec.sumup.conetswsumup.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import server.ServerStandIn;

/** The licence check at start against the register server's stand-in, and the licence screen. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LicenceTest {

    private ServerStandIn server;
    private MainActivity main;

    @Before
    public void startTheAppAgainstTheRegisterServer() throws Exception {
        // Started before the activity, because the licence check runs during setup().
        server = new ServerStandIn("unused");
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theRegisterServerRefusesAFullLicence() {
        assertEquals("a1b2c3d4", MainActivity.PREFERENCE_IMEI);
        assertEquals("DEMO", MainActivity.PREFERENCE_LICENCE);
        assertEquals("A", MainActivity.PREFERENCE_STOP);
        assertEquals("Zkušební verze, zbývá dní: 30", MainActivity.PREFERENCE_DNY);
        assertEquals("1", MainActivity.PREFERENCE_ID_REGISTER);
        // A null latest toast means the start showed no toast at all, so the check did not report
        // a failure.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    private koupit openLicenceScreen() {
        // Opened through MainActivity's menu so the screen gets the same intent the app sends.
        return Screens.open(main, R.id.act_licence, koupit.class);
    }

    @Test
    public void theLicenceScreenShowsTheDemoAndBuyOpensThePortal() {
        koupit screen = openLicenceScreen();

        // The screen's title is the dny text from the licence reply.
        assertEquals("Zkušební verze, zbývá dní: 30", screen.getTitle().toString());
        assertEquals(screen.getString(R.string.kou_cena), text(screen, R.id.licence_cena));
        assertEquals(screen.getString(R.string.kou_info), text(screen, R.id.licence_info));
        assertEquals("ID : a1b2c3d4", text(screen, R.id.licence_id));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.kupuj).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.kou_tisk).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.webKoupit).getVisibility());

        // Clicking kupuj hides the button and shows the web view with the purchase page.
        screen.findViewById(R.id.kupuj).performClick();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.webKoupit).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.kupuj).getVisibility());
        // The expected token is the MD5 hex of a fixed prefix, the device id, the package name and
        // id_register "1"; the regex checks for 32 lowercase hex digits.
        String token = koupit.getMd5Hash("TOKEN_SALT_PLACEHOLDER" + "a1b2c3d4" + "cz.elnotec.sumup.conetswsumup" + "1");
        assertTrue(token.matches("[0-9a-f]{32}"));
        // The loaded address carries the device id, the language from MainActivity, currency CZK,
        // id_register as vs and the token from above.
        assertEquals("https://register-portal.example/portal/android_register/index.php?app=Platby kartou"
                        + "&imei=a1b2c3d4&kc=30&lang=" + MainActivity.PREFERENCE_LANG + "&mena=CZK&vs=1&token=" + token,
                shadowOf(screen.<android.webkit.WebView>findViewById(R.id.webKoupit)).getLastLoadedUrl());
    }

    @Test
    public void backAndUpAnswerDemo() {
        koupit screen = openLicenceScreen();
        // Back and up both set result code 1, the demo answer; up also finishes the screen.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(screen).getResultCode());

        screen = openLicenceScreen();
        screen.onSupportNavigateUp();
        assertEquals(1, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
