/*
 * Prints a receipt either through Android's system print framework, by rendering HTML in a
 * WebView, or as raw bytes sent to a paired Bluetooth printer. setup resolves the printer name,
 * code page and printer code-table number from the given settings or from MainActivity defaults,
 * converts the text, and then picks a path. The system-printer name leads to a WebView print job.
 * Any other name goes to IntentPrint, which stores the text and starts TiskAsyncTask; its
 * background step calls InitPrinter to find the device and open a socket, then writes the copies,
 * and onPostExecute closes the connection. The fields cti, ccp, cpo, ctiskthread and the socket
 * and streams are shared between these steps, so setup has to run before the task reads them.
 */
package cz.elnotec.sumup.conetswsumup;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.Set;
import java.util.UUID;

public class tisk extends AppCompatActivity {

    /**
     * Used for toasts, the print service, the app name string and creating the printing WebView.
     */
    Context okno;
    /**
     * Receives the error text that InitPrinter reports alongside its toast.
     */
    String value="";
    /**
     * cti holds the printer name and ccp holds a charset name or "bez"; both are set by setup
     * before any printing.
     */
    String ccp,cti;
    WebView mWebView;
    /**
     * cpo is the code-table number sent in the ESC t command.
     */
    Integer kvalita,cpo;

    BluetoothAdapter bluetoothAdapter;
    BluetoothSocket socket;
    BluetoothDevice bluetoothDevice;

    OutputStream outputStream;
    InputStream inputStream;

    /**
     * Carries the converted receipt text from IntentPrint to the background task, because
     * execute() is called without parameters.
     */
    String ctiskthread;


    /**
     * Only stores the context; nothing is printed until setup is called.
     */
    public tisk(Context context) {
        okno=context;

        Log.d("castisku","trida tisk");

    }

    /**
     * doklad is the plain receipt text and dokladhtml its HTML form. When li_dokladhtml is given,
     * that already loaded WebView is printed instead of either string.
     */
    void setup(String doklad,String dokladhtml, String nastaveni_tiskarna, String nastaveni_code_page, Integer nastaveni_cp_printer, WebView li_dokladhtml) {
        String priprava_doklad = "";
        String priprava_dokladhtml ="";
// An empty name or code page, or a printer code-table number of zero or below, falls back to the
// MainActivity constant.
if (nastaveni_tiskarna.isEmpty()) {cti=MainActivity.CON_TISKARNA;} else {cti=nastaveni_tiskarna;}
        if (nastaveni_cp_printer>0) {cpo=nastaveni_cp_printer;} else {cpo=MainActivity.CON_CP_PRINTER;}
        if (nastaveni_code_page.isEmpty()) {ccp=MainActivity.CON_CODE_PAGE;} else {ccp=nastaveni_code_page;}

        Log.d("tisk1",doklad);
        try {
            // "bez" is matched case-insensitively and strips accents instead of using a charset.
            // For example, "Příliš" becomes "Prilis".
            if (ccp.toLowerCase().equals("bez")) {
                priprava_doklad = removeDiacritics(doklad);
                priprava_dokladhtml = removeDiacritics(dokladhtml);

            } else {
                // With a named code page the text is only round-tripped through that charset, so
                // characters it cannot represent become replacement characters before printing; an
                // unknown name throws, is reported and nothing is printed.
                priprava_doklad = new String(doklad.getBytes(ccp), ccp);
                priprava_dokladhtml = new String(dokladhtml.getBytes(ccp), ccp);
            }
        } catch (UnsupportedEncodingException e)
        {
            Log.d("tisk","chyba prevodu"+e.toString());

            e.printStackTrace();
            Toast.makeText(okno, "Nepodporovaná kódová stránka " + ccp, Toast.LENGTH_LONG).show();
            return;
        }


        // Only an exact match with the system-printer constant uses Android printing; every other
        // name is treated as a Bluetooth device name.
        if (cti.equals(MainActivity.CON_SYS_TISKARNA)) {
            if (li_dokladhtml==null) {
                // With no WebView given, the dokladhtml text is preferred and doklad is the
                // fallback when dokladhtml is empty after conversion.
                if (!priprava_dokladhtml.isEmpty()) doWebViewPrint(priprava_dokladhtml ); else doWebViewPrint(priprava_doklad);
            } else {
                // The converted strings are not used on this path; the WebView is printed as it
                // is.
                createWebPrintJob(li_dokladhtml);

            }
        } else {IntentPrint(priprava_doklad);}


    }

    /**
     * NFD splits an accented letter into a base letter plus combining marks, and the regex drops
     * those marks, so "č" becomes "c". Letters with no decomposition, such as "ł", are kept.
     */
    static String removeDiacritics(String s)
    {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");

    }


    /**
     * The print job cannot start until the HTML has loaded, so it is started from onPageFinished
     * instead of right after loadDataWithBaseURL.
     */
    void doWebViewPrint(String doklad) {
        // Create a WebView object specifically for printing
        WebView webView = new WebView(okno);
        webView.setWebViewClient(new WebViewClient() {

            // Returning false lets the WebView load any navigated URL itself.
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                return false;
            }

            public void onPageFinished(WebView view, String url) {
                Log.d("tisk", "page finished loading " + url);
                // The view is printed once rendered, and the held reference is released
                // afterwards.
                createWebPrintJob(view);
                mWebView = null;
            }
        });

        webView.loadDataWithBaseURL(null, doklad, "text/HTML", ccp, null);

        // Keep a reference to WebView object until you pass the PrintDocumentAdapter
        // to the PrintManager
        mWebView = webView;
    }

    /**
     * Uses default print attributes, so paper size and printer are chosen in the system print
     * dialog.
     */
    void createWebPrintJob(WebView webView) {

        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) okno.getSystemService(Context.PRINT_SERVICE);

        Log.d("tisk","xxx "+printManager.toString());

        // Get a print adapter instance
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

        // Create a print job with name and adapter instance
        String jobName = okno.getString( R.string.app_name ) + " Document";
        printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());


    }

    /**
     * Returns true only when a socket is connected and both streams are open. On any failure it
     * shows a toast, sets value and returns false. Devices are matched on their name, or on their
     * address when the name is null.
     */
    boolean InitPrinter() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // enable discovery
        bluetoothAdapter.startDiscovery();
        Log.d("castisku", "init printer");

        try {
            Log.d("castisku", "pred getbondeddevice");
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            Log.d("castisku", "za getbondeddevice");
            // With no bonded devices at all, the user is asked to pair a printer.
            if (pairedDevices.size() > 0) {
                Log.d("castisku", "for po zarizeni paireddevice");
                for (BluetoothDevice device : pairedDevices) {
                    String bluetoothName="";
                    if (device.getName()==null) {
                        bluetoothName = device.getAddress();

                    } else {


                        bluetoothName = device.getName();
                    }
                    Log.d("castisku", "for po zarizeni test jmena");

                    // The match is exact and case-sensitive, and the first matching device wins.
                    if (bluetoothName.equals(cti)) {
                        bluetoothDevice = device;
                        break;
                    }
                }
                bluetoothAdapter.cancelDiscovery();
                try {


                    // Closes the connection left from an earlier print. Errors are ignored, so the
                    // first call, when these fields are still null, continues.
                    socket.close();
                    inputStream.close();
                    outputStream.close();
                } catch (Exception e) {
                }

                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID

                Log.d("castisku", "pred create socket");
                // If no device matched and none is stored from before, bluetoothDevice is null
                // here, and the throw lands in the outer catch as a configuration error. The
                // result of createBond is only logged.
                Log.d("castisku", "bond : " + bluetoothDevice.createBond()); // create a new pair


                // The hidden createRfcommSocket method is reached by reflection to connect
                // directly on RFCOMM channel 1 rather than through a service UUID.
                socket=(BluetoothSocket)bluetoothDevice.getClass().getMethod("createRfcommSocket",int.class).invoke(bluetoothDevice,1);


                Log.d("castisku", "za create socket");

                try {
                    socket.connect();

                    Log.d("castisku", "za connect socket");
                } catch (IOException e) {
                    Log.d("tisk1", e.getMessage());
                    try {
                        Log.d("tisk1","trying fallback...");

                        Log.d("castisku", "create socket z getclass");

                        // The fallback closes the failed socket and repeats the same reflective
                        // call; when it also fails, the outer catch turns it into a configuration
                        // error.
                        try { socket.close(); } catch (IOException closeError) { }
                        socket =(BluetoothSocket) bluetoothDevice.getClass().getMethod("createRfcommSocket", int.class).invoke(bluetoothDevice,1);

                        Log.d("castisku", "po create socket z getclass");
                        socket.connect();

                        Log.d("castisku", "po connect socket z getclass");

                        Log.d("tisk1","Connected");
                    }
                    catch (Exception e2) {
                        Log.d("tisk1", "Couldn't establish Bluetooth connection!");
                        throw e2;
                    }
                }

                outputStream =  socket.getOutputStream();
                // The two-second pause makes every successful connection take at least that long
                // before the input stream is taken.
                Thread.sleep(2000);

                inputStream =  socket.getInputStream();



            } else {
                value = "Připojte nebo spárujte tiskárnu";
                showToast(okno, "Připojte nebo spárujte tiskárnu");
                return false;
            }
            bluetoothAdapter.cancelDiscovery();
        } catch (Exception e) {
            // Catches every failure, including reflection errors, null device, failed connect and
            // interrupted sleep.
            Log.d("tisk", e.toString());

            value = "\n Nesprávná konfigurace \n";
            showToast(okno, "\n Nesprávná konfigurace \n");
            return false;
        }

        return true;
    }

    /** InitPrinter and the print tasks run on a worker thread, so their toasts go to the main thread. */
    static void showToast(final Context okno, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(okno, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    void IntentPrint(String tisk) {
        ctiskthread=tisk;
        new TiskAsyncTask().execute();
    }

    /**
     * An inner class, so it reads the outer instance's fields directly; only one print should run
     * at a time, because they share the socket fields.
     */
    public class TiskAsyncTask extends AsyncTask<String, String, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected String doInBackground(String... params)  {

            // When InitPrinter fails nothing is written, but onPostExecute still runs its closing
            // steps.
            if (InitPrinter()) {

                try {
                    outputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }


                try {
                    // The "bez" text is already free of accents, so the platform default charset
                    // is used.
                    if (ccp.toLowerCase().equals("bez")) {
                        // Writes CON_KOPIE copies, counting from 1 through the limit; a value of 0
                        // prints nothing.
                        for (int i = 1; i <= MainActivity.CON_KOPIE; i++) {
                            outputStream.write(ctiskthread.getBytes());
                            outputStream.flush();
                        }

                    } else {
                        Log.d("castisku", "pred write cestina");
                        // ESC t n: select the printer's character code table
                        byte cpb = (byte) cpo.intValue();
                        byte[] buffer = new byte[]{0x1B, 0x74, cpb};
                        outputStream.write(buffer);
                        outputStream.flush();
                        Log.d("castisku", "po write cestina");
                        Log.d("castisku", "pred write doklad");
                        Log.d("castisku", ctiskthread);
                        for (int i = 1; i <= MainActivity.CON_KOPIE; i++) {
                            // The text is encoded in ccp so its bytes line up with the code table
                            // selected just before.
                            outputStream.write(ctiskthread.getBytes(ccp));
                            outputStream.flush();
                        }
                        Log.d("castisku", "po write doklad");
                        Log.d("tisk", Charset.availableCharsets().toString());
                    }

                    Log.d("castisku", "pred close");

                    outputStream.flush();
                    Log.d("castisku", "po close");
                } catch (
                        Exception e) {
                    // After a write failure everything is closed here; onPostExecute closes it
                    // again, and those errors are caught there.
                    Log.d("castisku", "chyba 326 " + e.getLocalizedMessage());
                    showToast(okno, "Tisk se nezdařil");
                    try {
                        outputStream.flush();


                    } catch (IOException e1) {
                        e1.printStackTrace();
                        Log.d("castisku", "chyba 332");
                    }
                    try {
                        inputStream.close();

                    } catch (IOException e1) {
                        e1.printStackTrace();
                        Log.d("castisku", "chyba 332");
                    }
                    try {
                        outputStream.close();

                    } catch (IOException e1) {
                        e1.printStackTrace();
                        Log.d("castisku", "chyba 338 ");
                    }
                    try {
                        socket.close();

                    } catch (IOException e1) {
                        e1.printStackTrace();
                        Log.d("castisku", "chyba 344 ");
                    }


                }
            } else {

            }
            // The result is unused; onPostExecute only cleans up.
            return null;
        }

        private void postText() {

        }

        /**
         * Runs on the main thread after every print, successful or not, so each print opens a
         * fresh connection in InitPrinter.
         */
        @Override
        protected void onPostExecute(String r) {
            // The streams and socket are still null when InitPrinter failed before opening them.
            try {
                if (inputStream != null) inputStream.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (outputStream != null) outputStream.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (socket != null) socket.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }




}
