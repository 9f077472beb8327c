/*
 * Shows and saves the printer settings and sends a test print. onCreate loads the saved choices
 * from the "Settings" preferences into the form. It fills one spinner with fixed character set
 * names and another with a system entry followed by the bonded Bluetooth devices, preselecting the
 * saved entries. The test button hands the sample text to Xtisk or tisk, depending on the
 * disconnect switch. The save menu item calls setPrint, which copies the choices into
 * MainActivity's static CON_ fields and into preferences, then either closes MainActivity's shared
 * Bluetooth socket and streams or opens a persistent link through init_tisk_permanent.
 */
package cz.elnotec.sumup.conetswsumup;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Set;

public class Tiskarna extends AppCompatActivity implements View.OnClickListener {


    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private UsbManager mUsbManager;
    private  UsbDevice mDevice ;
    private UsbDeviceConnection mConnection ;
    private UsbInterface mInterface ;
    private UsbEndpoint mEndPoint ;
    private PendingIntent mPermissionIntent;
    /**
     * Passed as the force flag to claimInterface in print; print refuses to send when this is
     * null.
     */
    private static Boolean forceClaim = true;
    /**
     * onClick sets this to false just before testing it, so the test button takes the non-USB path
     * every time.
     */
    private Boolean mamUSB = false ;

    /**
     * Saved printer name from key "tiskarna", or empty when nothing was saved; used to preselect
     * the Bluetooth spinner.
     */
    private String cti;
    /**
     * Saved character set name from key "code_page", or empty; matched against the code page
     * spinner entries.
     */
    private String ccp;
    private BluetoothAdapter mBluetoothAdapter ;
    private EditText pozice;
    private EditText kopie;
    private Switch autotisk;
    private Switch odpojovat;
    private Spinner nab_cp;
    private Spinner spinner;
    private Button testBtn;
    private Button testUlozit;
    private TextView vzor;
    /**
     * Saved integer from key "cp_printer", default 18; shown in pozice and passed as an integer to
     * the printer classes.
     */
    private Integer cp_printer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tiskarna);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        kopie = findViewById(R.id.pocet_kopie);
        autotisk = findViewById(R.id.ti_automat_print);
        odpojovat = findViewById(R.id.ti_odpojovat_print);

        // This must run after kopie, autotisk and odpojovat are looked up, because it writes into
        // them. It must also run before pozice.setText below, which needs cp_printer and ccp to
        // be loaded.
        loadPrint();

        Log.d("tisk",String.valueOf(getResources().getConfiguration().smallestScreenWidthDp));

        // getDefaultAdapter returns null on devices without Bluetooth; the resulting exceptions
        // are caught here and in the bonded device lookup, so the screen still opens with only the
        // system entry.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
            mBluetoothAdapter.startDiscovery();
            // vynutit zapnuti modulu
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 1 is the one onActivityResult checks.
                startActivityForResult(enableBtIntent, 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        testBtn = findViewById(R.id.test_tisk);
        testBtn.setOnClickListener(this);

        vzor = findViewById(R.id.vzor);
        pozice = findViewById(R.id.pozice_tiskarna);

//   NAB_CP
        nab_cp = findViewById(R.id.nab_codepage);
        // Entry 0, "Bez", makes onClick strip diacritics instead of converting. Every other entry
        // is used as a Java charset name and passed on to the printer classes.
        ArrayList<String> codepage = new ArrayList<String>();
        codepage.add("Bez");
        codepage.add("UTF-8");
        codepage.add("CP852");
        codepage.add("IBM852");
        codepage.add("CP850");
        codepage.add("IBM850");
        codepage.add("WINDOWS-1250");
        codepage.add("WINDOWS-1252");
        codepage.add("US-ASCII");
        codepage.add("ISO8859-2");
        codepage.add("PC852");

        pozice.setText(cp_printer.toString());

        ArrayAdapter<String> codepage_adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, codepage) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                return view;
            }
        };
        codepage_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nab_cp.setAdapter(codepage_adapter);
        // Every entry containing ccp is selected in turn, so the last match wins. With an empty
        // ccp, contains("") is true for all eleven entries and the loop ends on "PC852", which is
        // why the next line resets the selection to 0.
        for (int i = 0; i < nab_cp.getAdapter().getCount(); i++) {
            if ( nab_cp.getAdapter().getItem(i).toString().contains(ccp) ) {
                nab_cp.setSelection(i);
            }
        }
        if (ccp.length()==0) {nab_cp.setSelection(0);}
//  KONEC NAB CP


        ArrayList<String> list = new ArrayList<String>();
        list.add(getString(R.string.ti_system));

        // pl is the spinner index to preselect. Index 0 is the system entry, so nab counts devices
        // from 1. If no device name equals cti, pl stays 0. If several do, the last one is chosen.
        Integer pl = 0;
        Integer nab = 0;
        try {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            // Stops the discovery started earlier in onCreate before the bonded set is used.
            mBluetoothAdapter.cancelDiscovery();

            for (BluetoothDevice bt : pairedDevices) {
                String ti = "";
                // A device with no name is listed by its address. Entries that are still empty are
                // skipped and don't advance nab, keeping pl aligned with list positions.
                if (bt.getName() == null) {
                    ti = bt.getAddress();
                }else
                {
                    ti = bt.getName();
                }
                if ( ti.length() > 0) {
                    nab++;
                    list.add(ti);
                    if (ti.equals(cti)) {
                        pl = nab;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        spinner = findViewById(R.id.nabBlue);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                return view;
            }
        };
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        spinner.setSelection(pl);
        spinner.requestFocus();

        // Each selection closes MainActivity's shared socket and streams, so no connection to the
        // previous printer stays open. A persistent connection to the new name is opened only when
        // the disconnect switch is off. An IOException from any close skips the remaining closes.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                try {
                    if (MainActivity.Xsocket != null ) {MainActivity.Xsocket.close();}
                    if (MainActivity.XoutputStream != null ) {MainActivity.XoutputStream.close();}
                    if (MainActivity.XinputStream != null ) {MainActivity.XinputStream.close();}
                }catch (IOException e){
                    e.printStackTrace();
                }

                if ( ! odpojovat.isChecked() )
                    MainActivity.init_tisk_permanent( getApplicationContext(), spinner.getSelectedItem().toString() );
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Keeps the keyboard from opening when the screen starts, since pozice and kopie are text
        // fields.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.test_tisk:

                mamUSB = false; // tisknu bez usb

                Toast.makeText( this,getText(R.string.pl_tisknu),Toast.LENGTH_LONG).show();

                if (!mamUSB) {
                    String vz_out = "";
                    try {
                        // The comparison is case-insensitive, so only the "Bez" entry takes this
                        // branch.
                        if (nab_cp.getSelectedItem().toString().toLowerCase().equals("bez")) {
                            vz_out = removeDiacritics(vzor.getText().toString());
                        } else {
                            // Encoding and then decoding with the same charset turns characters
                            // the charset cannot represent into its replacement characters. A name
                            // the platform does not support, possibly "PC852", throws
                            // UnsupportedEncodingException and leaves vz_out empty.
                            vz_out = new String(vzor.getText().toString().getBytes(nab_cp.getSelectedItem().toString()), nab_cp.getSelectedItem().toString());
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();

                    }
                    Log.d("tisk","nabcp:"+nab_cp.getSelectedItem().toString());

                    // Integer.valueOf on pozice runs before either printer object gets the text.
                    // For example, an empty field throws NumberFormatException, the catch below
                    // shows a toast, and nothing is printed.
                    try {
                        if (!odpojovat.isChecked()) {
                            Log.d("castisku","zacatek neodpojovat : " + spinner.getSelectedItem().toString() );

                            // With the disconnect switch off, Xtisk is used. With it on, tisk is
                            // used. Both receive the same arguments: the text with two newlines,
                            // an HTML copy ending in three line breaks, the printer and code page
                            // names, the position, and null.
                            Xtisk tiskerem = new Xtisk(getBaseContext());
                            String puvodniBY = vzor.getText().toString()+"\n\n";
                            String puvodniTX = vzor.getText().toString()+"<br><br><br>";

                            tiskerem.setup(puvodniBY, puvodniTX, spinner.getSelectedItem().toString()
                                    , nab_cp.getSelectedItem().toString()
                                    , Integer.valueOf(pozice.getText().toString())
                                    ,
                                    null);

                        } else {
                            Log.d("castisku","zacatek odpojovat");

                            tisk tiskerem = new tisk(getBaseContext());
                            String puvodniBY = vzor.getText().toString()+"\n\n";
                            String puvodniTX = vzor.getText().toString()+"<br><br><br>";

                            tiskerem.setup(puvodniBY, puvodniTX, spinner.getSelectedItem().toString()
                                    , nab_cp.getSelectedItem().toString()
                                    , Integer.valueOf(pozice.getText().toString())
                                    ,
                                    null);

                        }
                    } catch (NumberFormatException cislo) {
                        Toast.makeText( this,getText(R.string.pl_nenicislo),Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The sample text is reset from resources after every test, including ones that
                // failed with a toast or an exception.
                vzor.setText(getText(R.string.ti_test_text));
        }
    }
    /**
     * NFD splits each accented letter into a base letter plus combining marks, and the regex
     * deletes the marks, so "čaj" becomes "caj". Letters with no decomposition, such as "ł", are
     * left unchanged.
     */
    public static String removeDiacritics(String input) {
        return Normalizer.normalize(input, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }


    /**
     * Inflates the same tiskarna layout without attaching it to container.
     */
    public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tiskarna, container, false);
    }

    /**
     * Defaults when a key is missing: empty printer and code page, position 18, one copy, auto
     * print on, disconnect off.
     */
    private void loadPrint(){
        SharedPreferences pref = getSharedPreferences("Settings",MODE_PRIVATE);
        cti = pref.getString("tiskarna", "");
        ccp = pref.getString("code_page", "");
        cp_printer =  pref.getInt("cp_printer", 18);

        kopie.setText(String.valueOf(pref.getInt("kopie", 1)));

        autotisk.setChecked( pref.getBoolean("auto_print", true));

        odpojovat.setChecked( pref.getBoolean("odpojovat", false));


    }


    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        if (requestCode == 1) {
            // RESULT_OK answers the Bluetooth enable request made with request code 1. The
            // activity is recreated so the bonded device list is rebuilt with the adapter on.
            if (resultCode == RESULT_OK) {
                this.recreate();
            }
        }
    }

    /**
     * Reads and writes the same keys as loadPrint, so the next opening of this screen shows what
     * was saved here.
     */
    private void  setPrint(){
        SharedPreferences pref = getSharedPreferences("Settings",MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // pozice and kopie must hold integers, or Integer.valueOf throws here, before anything is
        // written, so the fields and the preferences keep their old values.
        Integer cpPrinter = Integer.valueOf(pozice.getText().toString());
        Integer pocetKopie = Integer.valueOf(kopie.getText().toString());
        // The static fields give the rest of the app the new values at once. The preferences only
        // matter for later loads, and apply writes them in the background.
        MainActivity.CON_TISKARNA =  spinner.getSelectedItem().toString();
        MainActivity.CON_CODE_PAGE =  nab_cp.getSelectedItem().toString();
        MainActivity.CON_CP_PRINTER=  cpPrinter;
        MainActivity.CON_KOPIE=  pocetKopie;
        MainActivity.CON_AUTOPRINT=   autotisk.isChecked() ;
        MainActivity.CON_ODPOJOVAT=   odpojovat.isChecked() ;

        editor.putString("tiskarna", spinner.getSelectedItem().toString() );
        editor.putString("code_page", nab_cp.getSelectedItem().toString() );
        editor.putInt("cp_printer",  cpPrinter );
        editor.putInt("kopie",  pocetKopie );
        editor.putBoolean("auto_print",  autotisk.isChecked() );
        editor.putBoolean("odpojovat",  odpojovat.isChecked() );

        editor.apply();

        // In disconnect mode the shared link is closed, so each print can connect on its own.
        // Otherwise a persistent link to the chosen printer is opened now.
        if ( odpojovat.isChecked() ) {
            try {
                if (MainActivity.Xsocket != null ) {MainActivity.Xsocket.close();}
                if (MainActivity.XoutputStream != null ) {MainActivity.XoutputStream.close();}
                if (MainActivity.XinputStream != null ) {MainActivity.XinputStream.close();}

            } catch (IOException ep) {
                ep.printStackTrace();
            }
        }
        else {
            MainActivity.init_tisk_permanent( getApplicationContext(), spinner.getSelectedItem().toString() );
        }
    }

    /**
     * Sends the sample text and then a cut command to mEndPoint over USB. The connection and
     * interface must be non-null, and mEndPoint must already be set. The interface is claimed with
     * forceClaim, which detaches any kernel driver holding it.
     */
    private void print(final UsbDeviceConnection connection, UsbInterface usbInterface) {
        // getBytes without a charset uses the platform default, so no code page conversion is done
        // on this path.
        final byte[] testBytes  = (vzor.getText().toString()+"\n\n").getBytes();

        if (usbInterface == null)
            Toast.makeText(this, "INTERFACE IS NULL", Toast.LENGTH_SHORT).show();
        else if(connection == null)
            Toast.makeText(this, "CONNECTION IS NULL", Toast.LENGTH_SHORT).show();
        else if(forceClaim == null)
            Toast.makeText(this, "FORCE CLAIM IS NULL", Toast.LENGTH_SHORT).show();
        else {
            connection.claimInterface(usbInterface, forceClaim);
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // ESC/POS paper cut command (GS V A)
                    byte [] cutCommand = new byte[4];
                    cutCommand[0] = 0x1d;
                    cutCommand[1] = 0x56;
                    cutCommand[2] = 0x41;
                    cutCommand[3] = 0x10;
                    // A timeout of 0 makes each bulkTransfer wait with no time limit. The text is
                    // sent before the cut command.
                    connection.bulkTransfer(mEndPoint, testBytes , testBytes.length, 0);
                    connection.bulkTransfer(mEndPoint, cutCommand, cutCommand.length, 0);


                }
            };
            Thread thread1 = new Thread(r);
            // run() executes the Runnable on the calling thread, so both transfers finish before
            // print returns.
            thread1.run();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // If setPrint throws NumberFormatException, only the "not a number" toast is shown and the
        // saved toast is skipped. The item is still reported as handled.
        if (id == R.id.act_ulozit) {
            try {
                setPrint();
            } catch (NumberFormatException e) {
                Toast.makeText(this,getText(R.string.pl_nenicislo),Toast.LENGTH_LONG).show();
                return true;
            }
            Toast.makeText(this,getText(R.string.ap_ulozeno),Toast.LENGTH_LONG).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ulozit, menu);

        // Returning true makes the inflated save item appear.
        return true;
    }

    /**
     * Maps a UsbConstants device class code to an English label. Any code not listed returns
     * "Unknown USB class!".
     */
    private String translateDeviceClass( int deviceClass ){
        switch(deviceClass){

            case UsbConstants.USB_CLASS_APP_SPEC:
                return "Application specific USB class";

            case UsbConstants.USB_CLASS_AUDIO:
                return "USB class for audio devices";

            case UsbConstants.USB_CLASS_CDC_DATA:
                return "USB class for CDC devices (communications device class)";

            case UsbConstants.USB_CLASS_COMM:
                return "USB class for communication devices";

            case UsbConstants.USB_CLASS_CONTENT_SEC:
                return "USB class for content security devices";

            case UsbConstants.USB_CLASS_CSCID:
                return "USB class for content smart card devices";

            case UsbConstants.USB_CLASS_HID:
                return "USB class for human interface devices (for example, mice and keyboards)";

            case UsbConstants.USB_CLASS_HUB:
                return "USB class for USB hubs";

            case UsbConstants.USB_CLASS_MASS_STORAGE:
                return "USB class for mass storage devices";

            case UsbConstants.USB_CLASS_MISC:
                return "USB class for wireless miscellaneous devices";

            case UsbConstants.USB_CLASS_PER_INTERFACE:
                return "USB class indicating that the class is determined on a per-interface basis";

            case UsbConstants.USB_CLASS_PHYSICA:
                return "USB class for physical devices";

            case UsbConstants.USB_CLASS_PRINTER:
                return "USB class for printers";

            case UsbConstants.USB_CLASS_STILL_IMAGE:
                return "USB class for still image devices (digital cameras)";

            case UsbConstants.USB_CLASS_VENDOR_SPEC:
                return "Vendor specific USB class";

            case UsbConstants.USB_CLASS_VIDEO:
                return "USB class for video devices";

            case UsbConstants.USB_CLASS_WIRELESS_CONTROLLER:
                return "USB class for wireless controller devices";

            default: return "Unknown USB class!";
        }
    }
}
