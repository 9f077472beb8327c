/*
 * Settings screen that copies MainActivity's static CON_ values into its switches, text fields and
 * currency spinner, then on save writes them back to those statics and to the "Settings" shared
 * preferences. The mamsklad switch decides, through ukaz_sklad, whether the URL, token and
 * mamuhradit controls are shown, both at creation and on every toggle. When mamsklad is on at save
 * time, stahni_sklad builds an HTTPS address from the saved domain and token, sends a test request
 * and shows the "stav" field of the JSON reply as a toast. Saving must run setMena before
 * stahni_sklad, because stahni_sklad reads the statics that setMena has just updated.
 */
package cz.elnotec.sumup.conetswsumup;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NastaveniActivity extends AppCompatActivity {

    /**
     * Holds the six currency codes built in onCreate; its selected index is what gets stored as
     * pozice_mena.
     */
    private Spinner spinner;
    /**
     * Its state sets which fields ukaz_sklad shows and whether saving also runs stahni_sklad.
     */
    private Switch mamsklad;
    private Switch mamuhradit;
    private EditText conwww;
    private EditText contoken;
    private EditText conico;
    private EditText condic;
    private EditText confirma;
    private EditText conadresa;
    private EditText conkontakt;


    private Button saveBtn;
    private String cmena;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nastaveni);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mamsklad = findViewById(R.id.na_websklad);
        mamuhradit = findViewById(R.id.na_websklad_uhradit);
        conwww = findViewById(R.id.domena_sklad);
        contoken = findViewById(R.id.token_sklad);
        conico = findViewById(R.id.ico_sklad);
        condic = findViewById(R.id.dic_sklad);
        confirma = findViewById(R.id.firma_sklad);
        conadresa = findViewById(R.id.adresa_sklad);
        conkontakt = findViewById(R.id.kontakt_sklad);
        // The views must be found first because loadMena writes into them, and loadMena must run
        // before ukaz_sklad so the visibility matches the restored switch state.
        loadMena();
        ukaz_sklad();
        // Order matters because the index, not the code, is saved and restored: with EUR saved as
        // position 1, adding a code before EUR would make position 1 select the new code instead.
        final List<String> mena = new ArrayList<>();
        mena.add("CZK");
        mena.add("EUR");
        mena.add("GBP");
        mena.add("HUF");
        mena.add("PLN");
        mena.add("USD");
        // The listener is attached after loadMena, so the setChecked call made while loading does
        // not fire it; ukaz_sklad is called directly above for that case.
        mamsklad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ukaz_sklad();
            }
        });

        spinner = findViewById(R.id.nabMena);
        // Only getView is overridden, so only the closed spinner uses the small font; the open
        // list uses getDropDownView with the layout set below and keeps its default size.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mena) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);
                // getDimensionPixelSize returns pixels, so the value is applied as pixels.
                float smallSize = NastaveniActivity.this.getResources().getDimensionPixelSize(R.dimen.font_size_small);
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize);
                return v;
            }
        };
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);
        // Restores the stored index, which has to fall within 0 to 5 to match an entry of the
        // six-item list.
        spinner.setSelection(MainActivity.CON_POZICE_MENA);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        if (view != null) {
            // Clearing focus and focusing the spinner keeps the first text field from reopening
            // the keyboard.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            view.clearFocus();
        }
        spinner.requestFocus();
        // ALWAYS_HIDDEN also keeps the keyboard hidden whenever the window regains focus, not just
        // on this first layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);



    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // setMena runs first so stahni_sklad sees the new token and domain; the ap_ulozeno toast
        // is shown whatever the test request returns.
        if (item.getItemId() == R.id.act_ulozit) {
            setMena();
            if (mamsklad.isChecked()) {
                stahni_sklad();
            }
            Toast.makeText(getBaseContext(), getText(R.string.ap_ulozeno), Toast.LENGTH_LONG).show();
             return true;
        } else {
            // Every other item, including the up button enabled in onCreate, goes to the default
            // handling.
            return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // menu_ulozit supplies the act_ulozit item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_ulozit, menu);
        return true;
    }


    /**
     * INVISIBLE keeps each view's layout space, so toggling the switch does not move the fields
     * below; conico, condic, confirma, conadresa and conkontakt stay visible in both states.
     */
    public void ukaz_sklad() {
        TextView urlsklad = findViewById(R.id.texturlsklad);
        TextView tokensklad = findViewById(R.id.texttoken);
        TextView popistoken = findViewById(R.id.text_popis_token);
        TextView uhraditsklad = findViewById(R.id.textSklad_uhradit);
        TextView uhraditpopissklad = findViewById(R.id.text_popis_sklad_uhradit);
        if (mamsklad.isChecked()) {
            urlsklad.setVisibility(View.VISIBLE);
            tokensklad.setVisibility(View.VISIBLE);
            popistoken.setVisibility(View.VISIBLE);
            uhraditsklad.setVisibility(View.VISIBLE);
            uhraditpopissklad.setVisibility(View.VISIBLE);
            conwww.setVisibility(View.VISIBLE);
            contoken.setVisibility(View.VISIBLE);
            mamuhradit.setVisibility(View.VISIBLE);
        } else {
            urlsklad.setVisibility(View.INVISIBLE);
            tokensklad.setVisibility(View.INVISIBLE);
            popistoken.setVisibility(View.INVISIBLE);
            uhraditsklad.setVisibility(View.INVISIBLE);
            uhraditpopissklad.setVisibility(View.INVISIBLE);
            conwww.setVisibility(View.INVISIBLE);
            contoken.setVisibility(View.INVISIBLE);
            mamuhradit.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The switches and text fields take their values from MainActivity's statics; only cmena is
     * read from the preferences here, with "" when the "mena" key is absent.
     */
    private void loadMena() {
        SharedPreferences pref = getSharedPreferences("Settings", MODE_PRIVATE);
        cmena = pref.getString("mena", "");
        mamsklad.setChecked(MainActivity.CON_SKLAD);
        mamuhradit.setChecked(MainActivity.CON_SKLAD_UHRADIT);
        contoken.setText(MainActivity.CON_SKLAD_TOKEN);
        conwww.setText(MainActivity.CON_SKLAD_WWW);
        conico.setText(MainActivity.CON_IC);
        condic.setText(MainActivity.CON_DIC);
        confirma.setText(MainActivity.CON_FIRMA);
        conadresa.setText(MainActivity.CON_ADRESA);
        conkontakt.setText(MainActivity.CON_KONTAKT);
    }


    /**
     * Each value is written twice: to the statics so the running app and stahni_sklad see it at
     * once, and to the preferences for later launches. apply() saves in the background, but the
     * statics are already set when this method returns.
     */
    public void setMena() {
        SharedPreferences.Editor editor = getSharedPreferences("Settings", MODE_PRIVATE).edit();
        MainActivity.CON_MENA = spinner.getSelectedItem().toString();
        MainActivity.CON_POZICE_MENA = spinner.getSelectedItemPosition();
        MainActivity.CON_SKLAD = mamsklad.isChecked();
        MainActivity.CON_SKLAD_UHRADIT = mamuhradit.isChecked();
        MainActivity.CON_SKLAD_TOKEN = contoken.getText().toString();
        MainActivity.CON_SKLAD_WWW = conwww.getText().toString();
        MainActivity.CON_IC = conico.getText().toString();
        MainActivity.CON_DIC = condic.getText().toString();
        MainActivity.CON_FIRMA = confirma.getText().toString();
        MainActivity.CON_ADRESA = conadresa.getText().toString();
        MainActivity.CON_KONTAKT = conkontakt.getText().toString();
        editor.putString("mena", spinner.getSelectedItem().toString());
        editor.putString("sklad_www", conwww.getText().toString());
        editor.putString("sklad_token", contoken.getText().toString());
        editor.putBoolean("websklad", mamsklad.isChecked());
        editor.putBoolean("websklad_uhradit", mamuhradit.isChecked());
        editor.putInt("pozice_mena", spinner.getSelectedItemPosition());
        editor.putString("sklad_ico", conico.getText().toString());
        editor.putString("sklad_dic", condic.getText().toString());
        editor.putString("sklad_firma", confirma.getText().toString());
        editor.putString("sklad_adresa", conadresa.getText().toString());
        editor.putString("sklad_kontakt", conkontakt.getText().toString());
        editor.apply();
    }
    /**
     * Returns false when there is no active network; it does not check that the configured server
     * can be reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isAvailable());
    }
    public void stahni_sklad() {
        // An empty token ends the method before any network check or request.
        if (MainActivity.CON_SKLAD_TOKEN.length() == 0) {
            Toast.makeText(getBaseContext(), getText(R.string.pl_nenitoken), Toast.LENGTH_SHORT).show();
            return;
        }
        if (isNetworkAvailable()) {
            // tesovani www
            String mujweb = MainActivity.CON_SKLAD_WWW;
            mujweb = mujweb.toLowerCase();
            mujweb = mujweb.replace("www.", "");
            mujweb = mujweb.replace("http://","");
            mujweb = mujweb.replace("https://","");
            mujweb = "https://"+mujweb+"/sklad/webova_sluzba/sumup.php?token="+MainActivity.CON_SKLAD_TOKEN;
            String odpoved = "";
            URL url = null;
            try {
                // The typ and akce parameters mark this as the test call.
                url = new URL(mujweb + "&typ=andro&akce=test");
            } catch (MalformedURLException e) {
                Toast.makeText(getBaseContext(), getText(R.string.pl_nejdespojit), Toast.LENGTH_SHORT).show();
            }
            URLConnection urlConnection = null;
            try {
                urlConnection = url.openConnection();
            } catch (IOException e) {
                Toast.makeText(getBaseContext(), getText(R.string.pl_nejdespojit), Toast.LENGTH_SHORT).show();
            }
            BufferedReader inputLine = null;
            try {
                // The network call runs on the calling thread, which here is the UI thread from
                // the menu handler; SampleApplication permits that for the whole app.
                inputLine = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                // Each line gets a trailing newline; JSONArray parsing skips that whitespace.
                while ((line = inputLine.readLine()) != null) {
                    odpoved += line + "\n";
                }
                inputLine.close();
                Log.d("test", odpoved);
                // The response must be a JSON array whose first object has a "stav" string; any
                // other shape lands in the JSONException branch, which tells the user that the
                // warehouse could not be reached.
                JSONArray array = new JSONArray(odpoved);
                JSONObject jsonObject = array.getJSONObject(0);
                // The "stav" text from the server is shown as sent, with no local wording.
                Toast.makeText(getBaseContext(), jsonObject.getString("stav"), Toast.LENGTH_SHORT).show();
                Toast.makeText(getBaseContext(), jsonObject.getString("stav"), Toast.LENGTH_SHORT).show();
                Toast.makeText(getBaseContext(), jsonObject.getString("stav"), Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Toast.makeText(getBaseContext(), getText(R.string.pl_nejdespojit), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                Log.d("test", e.toString());
                e.printStackTrace();
                Toast.makeText(getBaseContext(), getText(R.string.pl_nejdespojit), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Reached when isNetworkAvailable is false, so no request is attempted.
            Toast.makeText(getBaseContext(), getText(R.string.pl_nenisit), Toast.LENGTH_SHORT).show();
        }
    }

}
