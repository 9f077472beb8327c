/*
 * Asks the registration server for this device's licence state and returns the JSON array it sends
 * back. test_licence checks connectivity first, then issues a GET carrying the IMEI and the
 * package name. Network and connection problems are reported through toasts on the stored context.
 * setup accepts arguments but does nothing with them.
 */
package cz.elnotec.sumup.conetswsumup;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class licence extends AppCompatActivity {


    WebView mWebView;
    Context okno;
    String LogTag = "licence";

    /**
     * Stores the context used for toasts and for the connectivity service; nothing else has to be
     * set before test_licence.
     */
    public licence(Context context) {
        okno = context;
    }

    public void setup(String tiskarna, String system, String cp, String vysledek, Integer uspech) {

    }

   /**
    * Unlike the receipt request in koupit, this query sends no token. Returns the whole array only
    * when it parses and has a first element. Returns null after a toast when offline or when the
    * connection fails, and silently on malformed or empty JSON.
    */
   public JSONArray test_licence(){
       String vyhledat ="";

       // **************** odeslat IMEI a APK k ověření na server
       Log.d(LogTag,"imei:" +MainActivity.PREFERENCE_IMEI);

       // *** Zkouska net jestli je připojen k neti ****

       if (isNetworkAvailable()){
           URL url=null;
           HttpURLConnection urlConnection = null;
           vyhledat = "typ=andro" +
                   "&akce=licence" +
                   "&imei=" + MainActivity.PREFERENCE_IMEI +
                   "&apk=cz.elnotec.sumup.conetswsumup";


           Log.d(LogTag,"https://register-portal.example/portal/android_register/sumup_register.php?"  + vyhledat);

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
               // Lines are rejoined with newlines into one body before parsing.
               StringBuilder readed = new StringBuilder();
               for (String line; (line = reader.readLine()) != null; ) {
                   readed.append(line).append("\n");
               }


               // vraceno Json
               JSONArray jArray = new JSONArray(readed.toString());

               JSONObject json_data = jArray.getJSONObject(0);

               Log.d(LogTag,json_data.toString());



               // return licencni informace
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
     * True when an active network reports itself available; this does not prove the server is
     * reachable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) okno.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
    }

}
