/*
 * Prints a receipt either through the Android print framework or to a paired Bluetooth printer.
 * setup resolves the printer name, charset and printer code page from its arguments or from
 * MainActivity defaults, stores them in fields that the later steps read, and prepares the text.
 * It then picks a route: the system-printer constant sends HTML or text through a WebView and
 * PrintManager, and any other name goes to IntentPrint. IntentPrint stores the text and starts
 * XTiskAsyncTask, which calls InitPrinter when no connected socket exists and then writes the text
 * CON_KOPIE times. The Bluetooth adapter, device, socket and streams live in static MainActivity
 * fields and are reused across calls, so setup must run before either route.
 */
package cz.elnotec.sumup.conetswsumup;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.Set;
import java.util.UUID;

/**
 * Holds the settings resolved by setup so that InitPrinter, IntentPrint and the print task can
 * read them later.
 */
public class Xtisk extends AppCompatActivity {


    /**
     * Keeps the WebView built by doWebViewPrint referenced while its page loads; it is cleared
     * once the print job has been created.
     */
    WebView mWebView;
    Context okno;
    /**
     * Last user-facing error text, set by InitPrinter when nothing is paired or the connection
     * fails.
     */
    String value = "";
    /**
     * Charset name used to encode the receipt, or "bez" in any letter case to strip diacritics
     * instead.
     */
    String ccp;
    /**
     * Receipt text handed from IntentPrint to XTiskAsyncTask.
     */
    String ctiskthread;
    /**
     * Printer code page number, sent as the n of the ESC t n command.
     */
    Integer cpo;
    Integer kvalita;
    /**
     * Target printer: the system-printer constant, or a paired Bluetooth device's name, or its
     * address when the device has no name.
     */
    String cti;

    /**
     * Only stores the context. ccp, cpo and cti stay null until setup runs, so the printing
     * methods must not be called before it.
     */
    public Xtisk(Context context) {
        okno = context;

        Log.d("castisku","trida Xtisk");
    }

    /**
     * An empty string or a page number of 0 or less falls back to the MainActivity default, e.g.
     * ("", "", 0) gives CON_TISKARNA, CON_CODE_PAGE and CON_CP_PRINTER. None of these arguments
     * may be null, because isEmpty and the > comparison are applied to them directly.
     */
    void setup(String doklad, String dokladhtml, String nastaveni_tiskarna, String nastaveni_code_page, Integer nastaveni_cp_printer, WebView li_dokladhtml) {

        String priprava_doklad = "";
        String priprava_dokladhtml = "";
        if (nastaveni_tiskarna.isEmpty()) {
            cti = MainActivity.CON_TISKARNA;
        } else {
            cti = nastaveni_tiskarna;
        }

        if (nastaveni_cp_printer > 0) {
            cpo = nastaveni_cp_printer;
        } else {
            cpo = MainActivity.CON_CP_PRINTER;
        }

        if (nastaveni_code_page.isEmpty()) {
            ccp = MainActivity.CON_CODE_PAGE;
        } else {
            ccp = nastaveni_code_page;
        }

            Log.d("tisk1",doklad);
            try {
                // With "bez" the accents are removed, so plain letters reach any printer.
                // Otherwise both texts are encoded into ccp and decoded back, so characters that
                // charset cannot represent become its replacement character before printing.
                if (ccp.toLowerCase().equals("bez")) {
                   priprava_doklad  = removeDiacritics(doklad);
                   priprava_dokladhtml  = removeDiacritics(dokladhtml);
                } else {
                    priprava_doklad = new String(doklad.getBytes(ccp), ccp);
                    priprava_dokladhtml = new String(dokladhtml.getBytes(ccp), ccp);
                }

            } catch (UnsupportedEncodingException e) {
                Log.d("tisk","chyba prevodu" + e.toString());
                e.printStackTrace();
                Toast.makeText(okno, "Nepodporovaná kódová stránka " + ccp, Toast.LENGTH_LONG).show();
                return;
            }


        // With no WebView given, the HTML is printed when present, and otherwise the text is
        // loaded as HTML. A given WebView is printed as already loaded, and the prepared strings
        // are not used.
        if (cti.equals(MainActivity.CON_SYS_TISKARNA)) {
                if (li_dokladhtml == null) {  // pokuse se vytisknout txt i kdyz je html
                  if (priprava_dokladhtml.isEmpty() ){ // jestli je prazdny prednost dava txt
                      doWebViewPrint(priprava_doklad);
                  } else {
                      doWebViewPrint(priprava_dokladhtml);
                  }
                } else {
                    createWebPrintJob(li_dokladhtml);

                }

            } else { // tisknout do tiskarny
                // Only the plain text goes to a Bluetooth printer; the HTML is dropped on this
                // route.
                IntentPrint(priprava_doklad);
        }
    }

    /**
     * NFD splits each accented letter into its base letter plus combining marks, and the regex
     * deletes the marks, e.g. "Připojte" becomes "Pripojte". Letters with no decomposition, such
     * as "ł", are left unchanged.
     */
    static String removeDiacritics(String input) {
        return Normalizer.normalize(input, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Renders the string in an off-screen WebView and starts the print job from onPageFinished, so
     * the adapter is created only after the content has loaded.
     */
    void doWebViewPrint(String doklad) {
        // Create a WebView object specifically for printing
        WebView webView = new WebView(okno);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps any navigation inside this WebView.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("tisk", "page finished loading " + url);
                createWebPrintJob(view);
                // Drops the reference once PrintManager holds the adapter.
                mWebView = null;
            }
        });

        webView.loadDataWithBaseURL(null, doklad, "text/HTML", ccp, null);

        // Keep a reference to WebView object until you pass the PrintDocumentAdapter
        // to the PrintManager
        mWebView = webView;
    }

    /**
     * Hands the WebView's current content to the system print service under the app name plus "
     * Document". The attributes are built with nothing set, which leaves paper and layout to the
     * system print dialog.
     */
    void createWebPrintJob(WebView webView) {

        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) okno
                .getSystemService(Context.PRINT_SERVICE);

        Log.d("tisk", "xxx " + printManager.toString());
        // Get a print adapter instance
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

        // Create a print job with name and adapter instance
        String jobName = okno.getString(R.string.app_name) + " Document";
        printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());


    }


    /**
     * Connects to the paired device whose name or address equals cti, and stores the socket and
     * its streams in MainActivity for later writes. Returns true only after a connect succeeds.
     * Returns false, with a toast and a message in value, when nothing is paired or any step
     * throws. A paired list with no match leaves XbluetoothDevice null, so the socket call throws
     * and the result is the configuration error.
     */
    boolean InitPrinter() {

        Log.d("castisku","init printer");
        try {

            // On a device without Bluetooth, getDefaultAdapter returns null, and the
            // NullPointerException lands in the outer catch.
            MainActivity.XbluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            MainActivity.XbluetoothAdapter.startDiscovery();

            Log.d("castisku","pred getbondeddevice");
            Set<BluetoothDevice> pairedDevices = MainActivity.XbluetoothAdapter.getBondedDevices();
            Log.d("castisku","za getbondeddevice");
            if (pairedDevices.size() > 0) {

                Log.d("castisku","for po zarizeni paireddevice");

                // a printer that is no longer paired is not taken from an earlier run
                MainActivity.XbluetoothDevice = null;
                for (BluetoothDevice device : pairedDevices) {

                    String deviceName;
                    // Unnamed devices are matched by MAC address, so cti may hold an address.
                    if (device.getName() == null){
                        deviceName = device.getAddress(); // nemame jmeno tak pouziji mac adresu
                    } else {
                        deviceName = device.getName();
                    }
                    Log.d("castisku","for po zarizeni test jmena");
                    if (deviceName.equals(cti)) {
                        MainActivity.XbluetoothDevice = device;
                        break;
                    }
                }
                // Discovery is stopped before connecting, because a running scan slows Bluetooth
                // connections.
                MainActivity.XbluetoothAdapter.cancelDiscovery();
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

                Log.d("castisku","pred create socket");
                // a reconnect first closes the socket it replaces
                try { if (MainActivity.Xsocket != null) MainActivity.Xsocket.close(); } catch (IOException closeError) { }
                // The RFCOMM socket is created through reflection on channel 1 rather than from a
                // service UUID. Reflection errors also reach the outer catch.
                MainActivity.Xsocket = (BluetoothSocket) MainActivity.XbluetoothDevice.getClass().getMethod("createRfcommSocket", int.class).invoke(MainActivity.XbluetoothDevice, 1);
                Log.d("castisku","za create socket");

                try {
                    MainActivity.Xsocket.connect();
                    Log.d("castisku","za connect socket");
                } catch (IOException connection_error) {
                    Log.d("tisk1", connection_error.getMessage());
                    try {
                        Log.d("tisk1", "trying fallback...");
                        Log.d("castisku","create socket z getclass");
                        try { MainActivity.Xsocket.close(); } catch (IOException closeError) { }
                        MainActivity.Xsocket = (BluetoothSocket) MainActivity.XbluetoothDevice.getClass().getMethod("createRfcommSocket", int.class).invoke(MainActivity.XbluetoothDevice, 1);
                        Log.d("castisku","po create socket z getclass");
                        MainActivity.Xsocket.connect();
                        Log.d("castisku","po connect socket z getclass");
                        Log.d("tisk1", "Connected");
                    } catch (Exception exception) {
                        Log.d("tisk1", "Couldn't establish Bluetooth connection!");
                        throw exception;
                    }
                }
                // The streams are kept in static fields so that IntentPrint and XTiskAsyncTask can
                // write without reconnecting.
                MainActivity.XoutputStream = MainActivity.Xsocket.getOutputStream();
                MainActivity.XinputStream = MainActivity.Xsocket.getInputStream();
                // The cast keeps only the low 8 bits of cpo, e.g. 257 is sent as 1. A failed write
                // is only logged, and the connection still counts as ready.
                try {
                    // ESC t n - vyber kodove stranky tiskarny
                    MainActivity.XoutputStream.write(new byte[]{0x1B, 0x74, (byte) cpo.intValue()});
                } catch (Exception exception) {
                    Log.d("castisku", "chyba cestina initprinter " + exception.getLocalizedMessage());
                }
                MainActivity.XbluetoothAdapter.cancelDiscovery();
                return true;
            } else {
                value = "Připojte nebo spárujte tiskárnu";
                tisk.showToast(okno, "Připojte nebo spárujte tiskárnu");
                return false;
            }
        }
        catch (Exception e)
        {
            Log.d("tisk",e.toString());
            value = "\n Nesprávná konfigurace \n";
            tisk.showToast(okno, "\n Nesprávná konfigurace \n");
            return false;
        }

    }

    /**
     * Runs on the caller's thread. If a socket exists, it logs the socket's state and re-sends the
     * code page command when connected. It then stores the text and leaves connecting and writing
     * to XTiskAsyncTask.
     */
    void IntentPrint(String doklad) {


        if (MainActivity.Xsocket == null){
            Log.d("castisku","socket: null");
        } else {
            try {
                // Logging is wrapped so that a null stream, left by a failed earlier connect, only
                // logs an error.
                Log.d("castisku","outputstream: " + MainActivity.XoutputStream.toString());
                Log.d("castisku", "socket: nenull");
                Log.d("castisku", "socket: " + MainActivity.Xsocket.isConnected());
            }catch ( Exception e) {
                Log.d("castisku", "chyba intentprint " + e.getLocalizedMessage());
            }
            // getConnectionType exists only from API 23.
            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M){
                Log.d("castisku","socket get connectionstype: " + MainActivity.Xsocket.getConnectionType());
            }
            Log.d("castisku","socket get addres: " + MainActivity.Xsocket.getRemoteDevice().getAddress());

            if (MainActivity.Xsocket.isConnected()) {
                try {
                        MainActivity.XoutputStream.write(new byte[]{0x1B, 0x74, (byte) cpo.intValue()});
                } catch (Exception exception1) {
                    Log.d("castisku", "chyba cestina " + exception1.getLocalizedMessage());
                }
            }

        }

        // finalni tisk

        ctiskthread = doklad;

        new XTiskAsyncTask().execute();
    }

    /**
     * Opens the Bluetooth connection off the main thread and ignores InitPrinter's result;
     * failures show only the toasts raised inside InitPrinter.
     */
    public class XInitPrinterAsyncTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute (){
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {

            InitPrinter();
            return null;
        }

        private void postText(){

        }

        @Override
        protected void onPostExecute(String result){

        }}



    /**
     * Connects when needed and writes ctiskthread to the printer off the main thread.
     */
    public class XTiskAsyncTask extends AsyncTask<String, String, String> {
                @Override
                protected void onPreExecute (){
                    super.onPreExecute();
                }

                @Override
                protected String doInBackground(String... strings) {


                    // Reconnects when no socket exists or the stored one has dropped; a live
                    // connection is reused.
                    if (MainActivity.Xsocket == null) {
                        InitPrinter();
                    } else {

                        if (! MainActivity.Xsocket.isConnected()){
                            InitPrinter();
                        }
                    }
                    // no printer was ever reached, so there is nothing to print to
                    if (MainActivity.XoutputStream == null) {
                        return null;
                    }

                    try {
                         MainActivity.XoutputStream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {

                        // With "bez" the text has no accents, so it is written with the default
                        // charset. For example, CON_KOPIE 2 sends the receipt twice, flushing
                        // after each copy.
                        if (ccp.toLowerCase().equals("bez")) {
                            for (int i = 1; i <= MainActivity.CON_KOPIE; i++) {
                                MainActivity.XoutputStream.write(ctiskthread.getBytes());
                                MainActivity.XoutputStream.flush();
                            }

                        } else {
                            Log.d("castisku","pred write cestina");
                            // Otherwise the code page command goes first, so that the printer
                            // reads the following ccp-encoded bytes in that page.
                            MainActivity.XoutputStream.write(new byte[]{0x1B, 0x74, (byte) cpo.intValue()});
                            MainActivity.XoutputStream.flush();
                            Log.d("castisku","po write cestina");
                            Log.d("castisku","pred write doklad");

                            Log.d("castisku",ctiskthread);

                            for (int i = 1; i <= MainActivity.CON_KOPIE; i++) {

                                MainActivity.XoutputStream.write(ctiskthread.getBytes(ccp));

                                MainActivity.XoutputStream.flush();
                            }
                            Log.d("castisku","po write doklad");

                            // Logs every charset name the platform supports, which shows which ccp
                            // values can work.
                            Log.d("tisk", Charset.availableCharsets().toString());

                        }
                        Log.d("castisku","pred close");
                        MainActivity.XoutputStream.flush();
                        Log.d("castisku","po close");

                    }
                    catch (Exception e){
                        Log.d("castisku","chyba 326 " + e.getLocalizedMessage());
                        tisk.showToast(okno, "Tisk se nezdařil");
                        try {
                            MainActivity.XoutputStream.flush();
                        } catch (IOException ee) {
                            ee.printStackTrace();
                            Log.d("castisku","chyba 332");
                        }
                    }
                    return null;
                }

                private void postText(){

                }

                @Override
                protected void onPostExecute(String result){

                }}

}
