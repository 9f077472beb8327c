/*
 * Sets up the app-wide configuration at start and routes the main menu. onCreate reads the string
 * resources, the device's ANDROID_ID and the locale language, then loads the "Settings"
 * preferences into the CON_* statics, then copies the first object of the licence check's JSON
 * reply into four PREFERENCE_* fields. Other screens and the tests read and write these public
 * statics directly, so they act as shared state for the whole process. init_tisk_permanent
 * compares against CON_SYS_TISKARNA, so it relies on onCreate having filled that field first.
 */
package cz.elnotec.sumup.conetswsumup;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher: loads the "Settings" preferences into the static fields that every screen reads,
 * checks the licence and opens the settings, printer and licence screens from its menu.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * These defaults equal the fallbacks in loadSettings, so a field holds the same value whether
     * or not its key was ever saved.
     */
    public static String CON_MENA = "CZK";
    public static int CON_POZICE_MENA = 0;
    public static boolean CON_SKLAD = false;
    public static boolean CON_SKLAD_UHRADIT = false;
    public static String CON_SKLAD_TOKEN = "";
    public static String CON_SKLAD_WWW = "";
    public static String CON_IC = "";
    public static String CON_DIC = "";
    public static String CON_FIRMA = "";
    public static String CON_ADRESA = "";
    public static String CON_KONTAKT = "";

    /**
     * Stays "" until onCreate copies R.string.ti_system into it; it names the system printer entry
     * that init_tisk_permanent skips.
     */
    public static String CON_SYS_TISKARNA = "";
    public static String CON_TISKARNA = "";
    public static String CON_CODE_PAGE = "";
    /**
     * Boxed Integer, unlike its neighbours; it is handed to Xtisk as cpo, and TiskarnaTest shows
     * it as the last of the three bytes sent before any text (18 gives 0x1B 0x74 18).
     */
    public static Integer CON_CP_PRINTER = 18;
    public static int CON_KOPIE = 1;
    public static boolean CON_AUTOPRINT = true;
    public static boolean CON_ODPOJOVAT = false;

    /**
     * None of these come from SharedPreferences: IMEI is the ANDROID_ID, LANG is the locale
     * language, and the other four are taken from the licence reply in onCreate.
     */
    public static String PREFERENCE_IMEI = "";
    public static String PREFERENCE_LANG = "";
    public static String PREFERENCE_LICENCE = "";
    public static String PREFERENCE_STOP = "";
    public static String PREFERENCE_DNY = "";
    public static String PREFERENCE_ID_REGISTER = "";

    /**
     * Copied from resources in onCreate; AppStartTest expects the licence check's failure toast to
     * equal one of these two texts.
     */
    public static String pl_nejdespojit_licence = "";
    public static String pl_nejdespojit_sit = "";

    // persistent printer connection, opened by init_tisk_permanent and used by Xtisk
    public static BluetoothSocket Xsocket;
    public static OutputStream XoutputStream;
    public static InputStream XinputStream;
    public static BluetoothAdapter XbluetoothAdapter;
    public static BluetoothDevice XbluetoothDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before any init_tisk_permanent call, which compares printer names against
        // it.
        CON_SYS_TISKARNA = getString(R.string.ti_system);
        pl_nejdespojit_licence = getString(R.string.pl_nejdespojit_licence);
        pl_nejdespojit_sit = getString(R.string.pl_nejdespojit_sit);
        // ANDROID_ID may be null; the null check stores "" instead, so later string use of
        // PREFERENCE_IMEI cannot hit a null. LicenceTest sets it to "a1b2c3d4" and expects the
        // same value here.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        PREFERENCE_IMEI = androidId == null ? "" : androidId;
        // The lowercase language code, for example "cs"; LicenceTest expects it as the lang
        // parameter of the purchase link.
        PREFERENCE_LANG = Locale.getDefault().getLanguage();
        loadSettings();

        // The tests show the check failing with a toast and no reply when there is no network or
        // no register server; a null result leaves the four PREFERENCE_* fields with whatever
        // values they already held.
        JSONArray licence = new licence(this).test_licence();
        if (licence != null) {
            try {
                // Only element 0 is read. A missing key throws at that getString and skips the
                // assignments after it, so a reply without "dny" still updates licence and stop
                // but leaves dny and id_register unchanged.
                JSONObject json_data = licence.getJSONObject(0);
                PREFERENCE_LICENCE = json_data.getString("licence");
                PREFERENCE_STOP = json_data.getString("stop");
                PREFERENCE_DNY = json_data.getString("dny");
                PREFERENCE_ID_REGISTER = json_data.getString("id_register");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** The keys are the ones NastaveniActivity.setMena and Tiskarna.setPrint write. */
    private void loadSettings() {
        // The same "Settings" file that Screens.prefs and the settings and printer screens use.
        SharedPreferences pref = getSharedPreferences("Settings", MODE_PRIVATE);
        CON_MENA = pref.getString("mena", "CZK");
        CON_POZICE_MENA = pref.getInt("pozice_mena", 0);
        CON_SKLAD = pref.getBoolean("websklad", false);
        CON_SKLAD_UHRADIT = pref.getBoolean("websklad_uhradit", false);
        CON_SKLAD_TOKEN = pref.getString("sklad_token", "");
        CON_SKLAD_WWW = pref.getString("sklad_www", "");
        CON_IC = pref.getString("sklad_ico", "");
        CON_DIC = pref.getString("sklad_dic", "");
        CON_FIRMA = pref.getString("sklad_firma", "");
        CON_ADRESA = pref.getString("sklad_adresa", "");
        CON_KONTAKT = pref.getString("sklad_kontakt", "");
        CON_TISKARNA = pref.getString("tiskarna", "");
        CON_CODE_PAGE = pref.getString("code_page", "");
        CON_CP_PRINTER = pref.getInt("cp_printer", 18);
        CON_KOPIE = pref.getInt("kopie", 1);
        CON_AUTOPRINT = pref.getBoolean("auto_print", true);
        CON_ODPOJOVAT = pref.getBoolean("odpojovat", false);
    }

    /** Opens the persistent Bluetooth connection to the printer; the system printer has none. */
    public static void init_tisk_permanent(Context context, String tiskarna) {
        // The system printer has no socket; TiskarnaTest checks that printing to it opens no
        // Bluetooth socket at all.
        if (tiskarna.equals(CON_SYS_TISKARNA)) {
            return;
        }
        // The printer name and the code-page number are set on this Xtisk before the task is
        // started. The inner task reads them from this instance, and in TiskarnaTest the
        // connection it opens becomes MainActivity.Xsocket and first receives the three bytes
        // ending with cpo.
        Xtisk xtisk = new Xtisk(context);
        xtisk.cti = tiskarna;
        xtisk.cpo = CON_CP_PRINTER;
        xtisk.new XInitPrinterAsyncTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; any other id is passed to the superclass, whose answer is
        // returned.
        int id = item.getItemId();
        if (id == R.id.act_nastaveni) {
            startActivity(new Intent(this, NastaveniActivity.class));
        } else if (id == R.id.act_tiskarna) {
            startActivity(new Intent(this, Tiskarna.class));
        } else if (id == R.id.act_licence) {
            // koupit answers 0 for a full licence, 1 for the demo
            startActivityForResult(new Intent(this, koupit.class), 1);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
