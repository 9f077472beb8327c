/*
 * Tests NastaveniActivity, opened through MainActivity's menu. The tests seed the "Settings"
 * preferences and check the fields shown, the warehouse switch toggling its fields, and Save
 * writing both MainActivity's statics and the preferences. With the warehouse switch on, Save also
 * tests the warehouse link, and the toast it shows is what these tests assert, with ServerStandIn
 * answering for a given token.
 */
package cz.elnotec.sumup.conetswsumup;

import static cz.elnotec.sumup.conetswsumup.Screens.prefs;
import static cz.elnotec.sumup.conetswsumup.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.ServerStandIn;

/** The settings screen: saved values, the warehouse switch, Save, and the warehouse link test. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NastaveniActivityTest {

    @Test
    public void showsTheSavedValues() {
        // pozice_mena 2 selects list position 2 of the currency spinner, which the next assertion
        // expects to be "GBP".
        prefs().edit().putInt("pozice_mena", 2).putBoolean("websklad", true).putString("sklad_www", "sklad.example")
                .putString("sklad_token", "abc").putString("sklad_ico", "12345678").putString("sklad_kontakt", "602 111 222")
                .commit();

        NastaveniActivity screen = Screens.open(R.id.act_nastaveni, NastaveniActivity.class);

        assertEquals("GBP", ((Spinner) screen.findViewById(R.id.nabMena)).getSelectedItem());
        assertTrue(((Switch) screen.findViewById(R.id.na_websklad)).isChecked());
        assertEquals("sklad.example", text(screen, R.id.domena_sklad));
        assertEquals("abc", text(screen, R.id.token_sklad));
        assertEquals("12345678", text(screen, R.id.ico_sklad));
        assertEquals("602 111 222", text(screen, R.id.kontakt_sklad));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theCurrencyIsShownInTheSmallFont() {
        NastaveniActivity screen = Screens.open(R.id.act_nastaveni, NastaveniActivity.class);
        // The spinner's selected view is built by a posted layout pass, so the looper must run
        // before getSelectedView returns it.
        ShadowLooper.idleMainLooper();
        TextView currency = (TextView) ((Spinner) screen.findViewById(R.id.nabMena)).getSelectedView();
        assertEquals(screen.getResources().getDimension(R.dimen.font_size_small), currency.getTextSize(), 0.5f);
    }

    @Test
    public void theWarehouseSwitchShowsAndHidesItsFields() {
        NastaveniActivity screen = Screens.open(R.id.act_nastaveni, NastaveniActivity.class);
        // These eight views follow the switch and start INVISIBLE, not GONE, because websklad
        // defaults to false.
        int[] fields = {R.id.texturlsklad, R.id.domena_sklad, R.id.texttoken, R.id.token_sklad, R.id.text_popis_token,
                R.id.textSklad_uhradit, R.id.na_websklad_uhradit, R.id.text_popis_sklad_uhradit};
        for (int field : fields) {
            assertEquals(View.INVISIBLE, screen.findViewById(field).getVisibility());
        }
        ((Switch) screen.findViewById(R.id.na_websklad)).setChecked(true);
        for (int field : fields) {
            assertEquals(View.VISIBLE, screen.findViewById(field).getVisibility());
        }
        ((Switch) screen.findViewById(R.id.na_websklad)).setChecked(false);
        // Unchecking hides them again; one field stands for all eight.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.token_sklad).getVisibility());
    }

    @Test
    public void saveKeepsTheValuesInTheAppAndItsPreferences() {
        NastaveniActivity screen = Screens.open(R.id.act_nastaveni, NastaveniActivity.class);
        ((Spinner) screen.findViewById(R.id.nabMena)).setSelection(5);
        ((EditText) screen.findViewById(R.id.firma_sklad)).setText("Kavárna U Lípy");
        ((EditText) screen.findViewById(R.id.dic_sklad)).setText("CZ12345678");

        shadowOf(screen).clickMenuItem(R.id.act_ulozit);

        assertEquals(screen.getString(R.string.ap_ulozeno), ShadowToast.getTextOfLatestToast());
        // Save updates the statics at once, so other screens see the new values without a restart,
        // and also writes them under the same keys loadSettings reads.
        assertEquals("USD", MainActivity.CON_MENA);
        assertEquals(5, MainActivity.CON_POZICE_MENA);
        assertEquals("Kavárna U Lípy", MainActivity.CON_FIRMA);
        assertEquals("CZ12345678", MainActivity.CON_DIC);
        assertEquals("USD", prefs().getString("mena", ""));
        assertEquals(5, prefs().getInt("pozice_mena", 0));
        assertEquals("Kavárna U Lípy", prefs().getString("sklad_firma", ""));
    }

    /** Saves with the warehouse on; ShadowToast then holds what Save showed. */
    private static void saveWithWarehouse(String address, String token) {
        NastaveniActivity screen = Screens.open(R.id.act_nastaveni, NastaveniActivity.class);
        ((Switch) screen.findViewById(R.id.na_websklad)).setChecked(true);
        ((EditText) screen.findViewById(R.id.domena_sklad)).setText(address);
        ((EditText) screen.findViewById(R.id.token_sklad)).setText(token);
        // Cleared so showedToast sees only the toasts from this Save.
        ShadowToast.reset();
        shadowOf(screen).clickMenuItem(R.id.act_ulozit);
    }

    @Test
    public void saveTestsTheWarehouseLink() throws Exception {
        // The local server accepts only "tajny-token".
        ServerStandIn server = new ServerStandIn("tajny-token");
        try {
            // An address with a scheme and www prefix still reaches the local server. The link
            // test's toast is shown, and the saved toast is the latest one.
            saveWithWarehouse("https://www.localhost", "tajny-token");
            assertTrue(ShadowToast.showedToast("Spojení se skladem je v pořádku"));
            assertFalse(ShadowToast.showedToast("Neplatný token"));
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ap_ulozeno), ShadowToast.getTextOfLatestToast());

            // The same server with another token answers with the invalid-token message.
            saveWithWarehouse("localhost", "jiny-token");
            assertTrue(ShadowToast.showedToast("Neplatný token"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void theWarehouseLinkTestSaysWhatIsMissing() {
        Context app = RuntimeEnvironment.getApplication();
        // An empty token is reported with pl_nenitoken.
        saveWithWarehouse("localhost", "");
        assertTrue(ShadowToast.showedToast(app.getString(R.string.pl_nenitoken)));
        // No server is running in this test, so a non-empty token gets pl_nejdespojit.
        saveWithWarehouse("localhost", "t");
        assertTrue("no server", ShadowToast.showedToast(app.getString(R.string.pl_nejdespojit)));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Same address and token as the previous save, so only the missing network explains
        // pl_nenisit.
        shadowOf(cm).setActiveNetworkInfo(null);
        saveWithWarehouse("localhost", "t");
        assertTrue(ShadowToast.showedToast(app.getString(R.string.pl_nenisit)));
    }
}
