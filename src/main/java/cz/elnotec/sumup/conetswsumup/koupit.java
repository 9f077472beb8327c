/*
 * Shows the licence screen and lets the user buy a licence or print its receipt. onCreate picks
 * one of two layouts by comparing PREFERENCE_LICENCE with a resource string. The full-licence
 * layout fetches the issued receipt from the registration server through ukaz_doklad and shows it
 * with a print button. The demo layout shows price, info and a buy button that opens the
 * registration page in the embedded WebView. Both server requests carry an MD5 token built from
 * the device id and the register id, and leaving by back or up returns result 0 for a full licence
 * and 1 otherwise.
 */
package cz.elnotec.sumup.conetswsumup;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class koupit extends AppCompatActivity {

    private ScrollView li_scroll;
    private TextView li_podminky;
    private TextView li_text;
    private TextView li_id;
    private TextView li_cena;
    private TextView li_info;
    /**
     * Receipt text, kept invisible. tisk reads it as the print source and treats empty text as
     * meaning there is no receipt.
     */
    private TextView li_doklad;
    /**
     * Shows the receipt's html field in the full-licence layout, and is passed on for printing.
     */
    private WebView li_dokladhtml;
    private WebView webView;
    private String LogTag ="doklad" ;
    private Context okno;
    private ImageButton prnBtn;
    private Button kup;
    /**
     * Identifies the device to the server. It is computed once in onCreate and sent with both the
     * buy URL and the receipt request.
     */
    private String token;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_koupit);
        // Base context used for toasts and for system services in ukaz_doklad and
        // isNetworkAvailable.
        okno = getBaseContext();

        webView = findViewById(R.id.webKoupit);
        li_podminky = findViewById(R.id.licence_podminky);
        li_text = findViewById(R.id.licence_text);
        li_id = findViewById(R.id.licence_id);
        li_cena = findViewById(R.id.licence_cena);
        li_info = findViewById(R.id.licence_info);
        li_scroll = findViewById(R.id.kou_scroll);
        // Hash of a fixed prefix, the IMEI preference, the package name and the register id. If
        // MD5 is unavailable, the token is null and the text "null" ends up in the URLs.
        token = getMd5Hash("TOKEN_SALT_PLACEHOLDER" +
                MainActivity.PREFERENCE_IMEI + "cz.elnotec.sumup.conetswsumup" + MainActivity.PREFERENCE_ID_REGISTER
        );

        kup = findViewById(R.id.kupuj);
         // Replaces the licence texts with the WebView and loads the purchase page. The IMEI,
         // language, currency and register id go into the query together with the token.
         kup.setOnClickListener(new View.OnClickListener(){
             public void onClick(View v)
             {
                 // Code here executes on main thread after user presses button

                 li_podminky.setVisibility(View.INVISIBLE);
                 li_text.setVisibility(View.INVISIBLE);
                 li_id.setVisibility(View.INVISIBLE);
                 li_cena.setVisibility(View.INVISIBLE);
                 li_info.setVisibility(View.INVISIBLE);
                 li_scroll.setVisibility(View.INVISIBLE);
                 kup.setVisibility(View.INVISIBLE);
                 webView.setVisibility(View.VISIBLE);
                 String url = "https://register-portal.example/portal/android_register/index.php?" +
                         "app=" + getText(R.string.app_name).toString() +

                         "&imei=" + MainActivity.PREFERENCE_IMEI +
                         "&kc=30" +
                         "&lang=" + MainActivity.PREFERENCE_LANG +
                         "&mena=" + MainActivity.CON_MENA +
                         "&vs=" + MainActivity.PREFERENCE_ID_REGISTER +
                         "&token=" + token
                         ;

                 WebSettings webSettings = webView.getSettings();
                 // The page runs with JavaScript enabled. LOAD_NO_CACHE fetches it fresh on each
                 // open, and file URLs get no cross-origin access.
                 webSettings.setJavaScriptEnabled(true);
                 webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                 webSettings.setAllowContentAccess(true);
                 webSettings.setAllowFileAccessFromFileURLs(false);
                 webSettings.setAllowUniversalAccessFromFileURLs(false);
                 webSettings.setUserAgentString("Chrome/66.0.3359.181");

                 // A plain WebViewClient keeps links inside this WebView instead of opening an
                 // external browser.
                 webView.setWebViewClient(new WebViewClient());

                 webView.loadUrl(url);
             }
         });

        prnBtn  = findViewById(R.id.kou_tisk);
        prnBtn.setVisibility(View.VISIBLE);
        prnBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                tisk();
            }
        });

        // The licence preference is compared with the kou_licence resource to choose the layout;
        // the same test decides the result code when the screen is left.
        if (MainActivity.PREFERENCE_LICENCE.equals(getText(R.string.kou_licence))){ // plna licence
            webView.setVisibility(View.INVISIBLE);
            li_podminky.setText(getText(R.string.kou_licence_podminky_full));
            li_podminky.setVisibility(View.VISIBLE);
            li_text.setText(getText(R.string.kou_licence_text_full));
            li_text.setVisibility(View.VISIBLE);
            li_id.setText("ID : " + MainActivity.PREFERENCE_IMEI );
            li_id.setVisibility(View.VISIBLE);
            li_cena.setVisibility(View.INVISIBLE);
            li_info.setVisibility(View.INVISIBLE);
            li_scroll.setVisibility(View.VISIBLE);
            kup.setVisibility(View.INVISIBLE);

            // nacteni vydanych dokladu

            li_doklad = findViewById(R.id.kou_doklad);
            li_doklad.setVisibility(View.INVISIBLE);
            li_dokladhtml = findViewById(R.id.kou_dokladhtml);
            li_dokladhtml.setVisibility(View.VISIBLE);

            // The network request runs here, during onCreate. On any failure it returns null, the
            // receipt views stay empty, and printing later reports that there is nothing to print.
            JSONArray jArray= ukaz_doklad();
            // nacteni polozek
            JSONObject json_data = null;
            try {
                if (jArray != null) {
                    // Only the first receipt in the array is shown.
                    json_data = jArray.getJSONObject(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (json_data != null) {
                try {

                    li_doklad.setText(json_data.getString("txt"));
                    // Html.fromHtml(...).toString() decodes entities and drops tags, so the
                    // WebView receives only the text content of the html field.
                    li_dokladhtml.loadDataWithBaseURL(null, Html.fromHtml(json_data.getString("html")).toString(), "text/html", "utf-8", null);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            setTitle(getText(R.string.vase_licence));

        } else {  // neni venovana verze, je demo
            webView.setVisibility(View.INVISIBLE);
            // Printing is hidden because no receipt is loaded in the demo layout.
            prnBtn.setVisibility(View.INVISIBLE);
            li_scroll.setVisibility(View.INVISIBLE);
            kup.setVisibility(View.VISIBLE);

            li_podminky.setText(getText(R.string.kou_licence_podminky));
            li_podminky.setVisibility(View.VISIBLE);
            li_text.setText(getText(R.string.kou_licence_text));
            li_text.setVisibility(View.VISIBLE);
            li_id.setText("ID : " + MainActivity.PREFERENCE_IMEI );
            li_id.setVisibility(View.VISIBLE);

            li_cena.setText(getText(R.string.kou_cena));
            li_cena.setVisibility(View.VISIBLE);
            li_info.setText(Html.fromHtml(getText(R.string.kou_info).toString() ));
            li_info.setVisibility(View.VISIBLE);

            li_doklad = findViewById(R.id.kou_doklad);
            li_doklad.setVisibility(View.INVISIBLE);
            li_dokladhtml = findViewById(R.id.kou_dokladhtml);
            li_dokladhtml.setVisibility(View.INVISIBLE);

        // A stop flag of "A" shows only the days text as the title; otherwise the days text
        // follows the buy title.
        if ("A".equals(MainActivity.PREFERENCE_STOP)) {
            setTitle(MainActivity.PREFERENCE_DNY);

        } else {
            setTitle(getText(R.string.act_koupit).toString() + MainActivity.PREFERENCE_DNY);
        }

        }

    }

    /**
     * Prints the stored receipt text, framed by newlines, through tisk. It passes empty html, the
     * system-printer resource name, an empty code page, 0 for the printer page and the loaded
     * receipt WebView.
     */
    public void tisk() {

                 if ( li_doklad.getText().toString().length()==0)
                 {
                    Toast.makeText(getBaseContext(), getText(R.string.pl_neni), Toast.LENGTH_SHORT).show();
                 }

                 else{
                    Toast.makeText(getBaseContext(), getText(R.string.pl_tisknu), Toast.LENGTH_SHORT).show();

                    tisk tiskerem = new tisk (getBaseContext());

                    tiskerem.setup( "\n" + li_doklad.getText().toString()  + "\n\n", "",getText(R.string.ti_system).toString(), "", 0, li_dokladhtml
                    );
                }


        }


    /**
     * Returns the MD5 of the input's default-charset bytes as 32 lowercase hex characters, or null
     * if MD5 is unavailable.
     */
    public static String getMd5Hash(final String input) {
        try {
            //Create MessageDigest instance for MD5
            MessageDigest md = MessageDigest.getInstance("MD5");
            //Add input string bytes to digest
            md.update(input.getBytes());
            //Get the hash's bytes
            byte[] bytes = md.digest();
            //Convert it to hexadecimal format
            String hash = new BigInteger(1, bytes).toString(16);
            // BigInteger drops leading zeros. A digest starting with byte 0x0f gives 31 hex
            // digits, so one "0" is prepended to restore 32.
            while (hash.length() < 32) {
                hash = "0" + hash;
            }
            return hash;

        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5", e.getLocalizedMessage());
            return null;
        }
    }



    /**
     * Every key still goes to the default handler, which finishes the activity on back after the
     * result has been set.
     */
    @Override
    // pokud plna licence tak 0 a pokud je zkusebni tak 1
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent returnIntent = new Intent();
            if (MainActivity.PREFERENCE_LICENCE.equals(getText(R.string.kou_licence))) { // plna licence
                setResult(0, returnIntent);     // pro tlačítko back
            } else {
                setResult(1, returnIntent);     // pro tlačítko back
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onSupportNavigateUp() {

        Intent returnIntent = new Intent();
        if (MainActivity.PREFERENCE_LICENCE.equals(getText(R.string.kou_licence))) { // plna licence
            setResult(0,returnIntent);     // pro tlačítko back
        } else {
            setResult(1,returnIntent);     // pro tlačítko back
        }
        onBackPressed();
        return true;
    }

    /**
     * Sends a GET with action readfa, the IMEI, language, register id and token, and returns the
     * parsed JSON array. Returns null with a toast when there is no network or the connection
     * fails. Returns null silently when the body is not a JSON array or the array is empty.
     */
    public JSONArray ukaz_doklad(){
        String vyhledat ="";

        Log.d(LogTag,"imei:" +MainActivity.PREFERENCE_IMEI);

        // *** Zkouska net jestli je připojen k neti ****

        if (isNetworkAvailable()){
            URL url=null;
            HttpURLConnection urlConnection = null;
            vyhledat = "typ=andro" +
                    "&akce=readfa" +
                    "&imei=" + MainActivity.PREFERENCE_IMEI +
                    "&lang=" + MainActivity.PREFERENCE_LANG +
                    "&vs=" + MainActivity.PREFERENCE_ID_REGISTER +
                    "&token=" + token;

            Log.d(LogTag,"https://register-portal.example/portal/android_register/sumup_register.php?");

            try {
                url = new URL("https://register-portal.example/portal/android_register/sumup_register.php?"  + vyhledat);
            } catch (MalformedURLException e) {
                Toast.makeText(okno, MainActivity.pl_nejdespojit_licence, Toast.LENGTH_SHORT).show();
            }

            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("User-Agent", "Chrome/66.0.3359.181");
                urlConnection.setRequestMethod("GET");
                urlConnection.setUseCaches(false);

            } catch (IOException e) {
                Toast.makeText(okno, MainActivity.pl_nejdespojit_licence, Toast.LENGTH_SHORT).show();

            }

            try {
                InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(in);
                String readed = "";
                for (String line; (line = reader.readLine()) != null; ) {
                    readed += line + "\n";
                }


                // vraceno Json
                JSONArray jArray = new JSONArray(readed);

                // Reading index 0 makes an empty array throw JSONException, so callers get null
                // instead of an empty array.
                JSONObject json_data = jArray.getJSONObject(0);

                Log.d(LogTag, json_data.toString());

                return jArray;

            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(okno, MainActivity.pl_nejdespojit_licence, Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }


        } else {
            Toast.makeText(okno, MainActivity.pl_nejdespojit_sit, Toast.LENGTH_SHORT).show();
        }
        return null;
    }
    /**
     * True only when an active network exists and reports itself available; the server itself is
     * not contacted.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) okno.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
    }





}
