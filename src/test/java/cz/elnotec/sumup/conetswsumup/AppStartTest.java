/*
 * Starts MainActivity under Robolectric and checks what the start leaves behind. It covers the
 * reader SDK state set up by the application, the three menu routes, the saved settings copied
 * into MainActivity's statics, and the licence check's two failure toasts. setup() drives the
 * activity through onCreate to resume, so loadSettings and the licence check have run before any
 * assertion.
 */
package cz.elnotec.sumup.conetswsumup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.fenvevo.merchant.reader.ReaderModuleCoreState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start: SampleApplication and MainActivity, saved settings, the licence check without its server. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsAndItsMenuOpensTheThreeScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Building the activity also creates the application, whose start is expected to leave
        // ReaderModuleCoreState.Instance() non-null.
        assertNotNull("SampleApplication set up the reader SDK", ReaderModuleCoreState.Instance());

        assertEquals(NastaveniActivity.class.getName(), opened(main, R.id.act_nastaveni));
        assertEquals(Tiskarna.class.getName(), opened(main, R.id.act_tiskarna));
        assertEquals(koupit.class.getName(), opened(main, R.id.act_licence));
    }

    private static String opened(MainActivity main, int item) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees only
        // the screen opened by its own click; an activity started for a result is queued the same
        // way.
        shadowOf(main).clickMenuItem(item);
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void savedSettingsAreBackAfterANewStart() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the values are stored before the next start reads them.
        // Keys that are not written, such as sklad_ico, keep loadSettings' defaults.
        app.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putString("mena", "EUR").putInt("pozice_mena", 1)
                .putBoolean("websklad", true).putString("sklad_token", "t0k3n").putString("sklad_www", "localhost")
                .putString("sklad_firma", "Pekárna s.r.o.")
                .putString("tiskarna", "BT-58").putString("code_page", "CP852").putInt("cp_printer", 17)
                .putInt("kopie", 2).putBoolean("auto_print", false).putBoolean("odpojovat", true)
                .commit();

        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals("EUR", MainActivity.CON_MENA);
        assertEquals(1, MainActivity.CON_POZICE_MENA);
        assertEquals(true, MainActivity.CON_SKLAD);
        assertEquals("t0k3n", MainActivity.CON_SKLAD_TOKEN);
        assertEquals("localhost", MainActivity.CON_SKLAD_WWW);
        assertEquals("Pekárna s.r.o.", MainActivity.CON_FIRMA);
        assertEquals("BT-58", MainActivity.CON_TISKARNA);
        assertEquals("CP852", MainActivity.CON_CODE_PAGE);
        // Integer.valueOf because CON_CP_PRINTER is a boxed Integer and this overload compares
        // objects.
        assertEquals(Integer.valueOf(17), MainActivity.CON_CP_PRINTER);
        assertEquals(2, MainActivity.CON_KOPIE);
        assertFalse(MainActivity.CON_AUTOPRINT);
        assertEquals(true, MainActivity.CON_ODPOJOVAT);
        assertEquals(app.getString(R.string.ti_system), MainActivity.CON_SYS_TISKARNA);
    }

    @Test
    public void withoutTheRegisterServerTheAppStartsUnlicensed() {
        Robolectric.buildActivity(MainActivity.class).setup();

        // With no register server to answer, the licence check shows pl_nejdespojit_licence and
        // the licence field does not become the full-licence text.
        assertEquals(MainActivity.pl_nejdespojit_licence, ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.PREFERENCE_LICENCE.equals(RuntimeEnvironment.getApplication().getString(R.string.kou_licence)));
    }

    @Test
    public void withoutANetworkTheLicenceCheckSaysSo() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the check report the missing network instead of the
        // unreachable server.
        shadowOf(cm).setActiveNetworkInfo(null);

        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(MainActivity.pl_nejdespojit_sit, ShadowToast.getTextOfLatestToast());
    }
}
