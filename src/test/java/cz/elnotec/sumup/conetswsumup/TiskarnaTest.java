/*
 * Tests the printer screen with two paired fake Bluetooth printers and with the system printer.
 * open() saves the printer settings and opens Tiskarna through the menu. PrinterSockets records
 * each socket the app opens, and printed reads the bytes the app wrote from the socket shadow's
 * output sink. Printing runs off the test thread, so socket, printed and toastShown poll with time
 * limits. With odpojovat true each print opens its own socket; with it false one persistent socket
 * is kept in MainActivity.Xsocket.
 */
package cz.elnotec.sumup.conetswsumup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static cz.elnotec.sumup.conetswsumup.Screens.prefs;
import static cz.elnotec.sumup.conetswsumup.Screens.text;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** The printer screen, its test print to a paired Bluetooth printer in both modes, and the system printer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterSockets.class)
public class TiskarnaTest {

    /**
     * The three bytes sent before text when a code page is set; the last byte matches the
     * cp_printer 18 that open() always saves.
     */
    private static final byte[] ESC_T_18 = {0x1B, 0x74, 18};

    private String sample;

    @Before
    public void pairTwoPrinters() {
        // The list and these statics survive from test to test in one process, so they are reset
        // here to keep an earlier socket from being reused.
        PrinterSockets.opened.clear();
        MainActivity.Xsocket = null;
        MainActivity.XoutputStream = null;
        MainActivity.XinputStream = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> paired = new HashSet<>();
        for (String[] printer : new String[][] {{"00:11:22:33:44:55", "BT-58"}, {"66:77:88:99:AA:BB", "XP-80"}}) {
            BluetoothDevice device = adapter.getRemoteDevice(printer[0]);
            shadowOf(device).setName(printer[1]);
            paired.add(device);
        }
        shadowOf(adapter).setBondedDevices(paired);
        // The test print's text with the two newlines added to it.
        sample = RuntimeEnvironment.getApplication().getString(R.string.ti_test_text) + "\n\n";
    }

    private static Tiskarna open(String printer, String codePage, int copies, boolean disconnect) {
        prefs().edit().putString("tiskarna", printer).putString("code_page", codePage).putInt("cp_printer", 18)
                .putInt("kopie", copies).putBoolean("odpojovat", disconnect).commit();
        Tiskarna screen = Screens.open(R.id.act_tiskarna, Tiskarna.class);
        // Runs the posted work, such as spinner selection callbacks, before the screen is
        // inspected.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void listsThePrintersAndRestoresTheSavedChoice() {
        prefs().edit().putBoolean("auto_print", false).commit();
        Tiskarna screen = open("XP-80", "IBM852", 3, true);

        Spinner printers = screen.findViewById(R.id.nabBlue);
        // The system printer first, then the two paired printers in HashSet order, which is why
        // those two are compared as a set.
        assertEquals(3, printers.getCount());
        assertEquals(screen.getString(R.string.ti_system), printers.getItemAtPosition(0));
        Set<Object> bluetooth = new HashSet<>();
        bluetooth.add(printers.getItemAtPosition(1));
        bluetooth.add(printers.getItemAtPosition(2));
        assertEquals(Set.of("BT-58", "XP-80"), bluetooth);
        assertEquals("XP-80", printers.getSelectedItem());
        assertEquals("IBM852", ((Spinner) screen.findViewById(R.id.nab_codepage)).getSelectedItem());
        assertEquals("18", text(screen, R.id.pozice_tiskarna));
        assertEquals("3", text(screen, R.id.pocet_kopie));
        assertFalse(((Switch) screen.findViewById(R.id.ti_automat_print)).isChecked());
        assertTrue(((Switch) screen.findViewById(R.id.ti_odpojovat_print)).isChecked());
    }

    @Test
    public void anUnsavedCodePageIsBez() {
        // An empty printer name selects the system printer, and an empty code page selects "Bez".
        Tiskarna screen = open("", "", 1, true);
        assertEquals("Bez", ((Spinner) screen.findViewById(R.id.nab_codepage)).getSelectedItem());
        assertEquals(screen.getString(R.string.ti_system), ((Spinner) screen.findViewById(R.id.nabBlue)).getSelectedItem());
    }

    @Test
    public void saveStoresTheChoiceAndOpensOrClosesThePersistentConnection() throws Exception {
        Tiskarna screen = open("BT-58", "CP852", 1, false);
        // With odpojovat false, opening the screen for BT-58 already opens socket 0.
        socket(0);
        ((EditText) screen.findViewById(R.id.pocet_kopie)).setText("2");
        ((Spinner) screen.findViewById(R.id.nab_codepage)).setSelection(6);

        shadowOf(screen).clickMenuItem(R.id.act_ulozit);

        assertEquals(screen.getString(R.string.ap_ulozeno), ShadowToast.getTextOfLatestToast());
        assertEquals("BT-58", MainActivity.CON_TISKARNA);
        assertEquals("WINDOWS-1250", MainActivity.CON_CODE_PAGE);
        assertEquals(2, MainActivity.CON_KOPIE);
        assertFalse(MainActivity.CON_ODPOJOVAT);
        assertEquals("WINDOWS-1250", prefs().getString("code_page", ""));
        assertEquals(2, prefs().getInt("kopie", 0));
        // Save opens a second, connected socket to BT-58 for the persistent connection.
        BluetoothSocket persistent = socket(1);
        assertTrue(persistent.isConnected());
        assertEquals("BT-58", persistent.getRemoteDevice().getName());

        ((Switch) screen.findViewById(R.id.ti_odpojovat_print)).setChecked(true);
        shadowOf(screen).clickMenuItem(R.id.act_ulozit);

        assertTrue(prefs().getBoolean("odpojovat", false));
        assertFalse(persistent.isConnected());
        assertEquals(2, PrinterSockets.opened.size());
    }

    @Test
    public void saveWithoutANumberKeepsTheOldSettings() {
        Tiskarna screen = open("BT-58", "CP852", 1, true);
        ((Spinner) screen.findViewById(R.id.nabBlue)).setSelection(0);
        ((EditText) screen.findViewById(R.id.pocet_kopie)).setText("");

        shadowOf(screen).clickMenuItem(R.id.act_ulozit);

        assertEquals(screen.getString(R.string.pl_nenicislo), ShadowToast.getTextOfLatestToast());
        assertEquals("BT-58", MainActivity.CON_TISKARNA);
        assertEquals("BT-58", prefs().getString("tiskarna", ""));
    }

    @Test
    public void aPrinterNoLongerPairedIsReportedInBothModes() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // An exception on a print thread would reach only the default handler, so it is collected
        // here and checked at the end; the handler is reset to null in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            Tiskarna screen = open("BT-58", "CP852", 1, true);
            // The bond list is emptied after the screen has opened, so the printer is looked up
            // again at print time and not found.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
            String unpaired = "Připojte nebo spárujte tiskárnu";

            // Disconnect mode (the "tisk" label) and persistent mode (the "Xtisk" label) must both
            // show the unpaired message.
            screen.findViewById(R.id.test_tisk).performClick();
            assertTrue("tisk", toastShown(unpaired));

            ((Switch) screen.findViewById(R.id.ti_odpojovat_print)).setChecked(false);
            ShadowToast.reset();
            screen.findViewById(R.id.test_tisk).performClick();
            assertTrue("Xtisk", toastShown(unpaired));
            // Gives the print threads time to fail, if they are going to, before the crash list is
            // read.
            Thread.sleep(500);
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    /** Whether the toast came from a print thread within a few seconds. */
    private static boolean toastShown(String text) throws InterruptedException {
        // Polls for up to 5 s and idles the main looper on each turn, so a toast posted from a
        // worker thread is actually shown.
        long end = System.currentTimeMillis() + 5_000;
        while (!ShadowToast.showedToast(text) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return ShadowToast.showedToast(text);
    }

    @Test
    public void testPrintInDisconnectModeSendsTheCodePageAndEachCopy() throws Exception {
        Tiskarna screen = open("BT-58", "CP852", 2, true);

        screen.findViewById(R.id.test_tisk).performClick();

        assertEquals(screen.getString(R.string.pl_tisknu), ShadowToast.getTextOfLatestToast());
        // With 2 copies in CP852 the app sends the three bytes once and then the sample twice: 3 +
        // 2 × sample length bytes.
        byte[] twice = concat(ESC_T_18, sample.getBytes("CP852"), sample.getBytes("CP852"));
        assertArrayEquals(twice, printed(socket(0), twice.length));

        ((Spinner) screen.findViewById(R.id.nab_codepage)).setSelection(0);
        screen.findViewById(R.id.test_tisk).performClick();

        byte[] bez = "Zkusebni tisk: Prilis zlutoucky kun upel dabelske ody.\n\n".getBytes("UTF-8");
        assertArrayEquals(concat(bez, bez), printed(socket(1), 2 * bez.length));
    }

    @Test
    public void testPrintInPersistentModeKeepsOneConnection() throws Exception {
        Tiskarna screen = open("BT-58", "CP852", 1, false);
        BluetoothSocket socket = socket(0);
        // In persistent mode the connection made when the screen opens has already sent the three
        // bytes.
        assertArrayEquals(ESC_T_18, printed(socket, 3));

        screen.findViewById(R.id.test_tisk).performClick();
        // Each print sends the three bytes again and then the sample once. printed consumes what
        // it reads, so the second read sees only the second print.
        byte[] once = concat(ESC_T_18, ESC_T_18, sample.getBytes("CP852"));
        assertArrayEquals(once, printed(socket, once.length));

        screen.findViewById(R.id.test_tisk).performClick();
        assertArrayEquals(once, printed(socket, once.length));
        // The same socket serves both prints and is the one in MainActivity.Xsocket; only one
        // socket was ever opened.
        assertSame(socket, MainActivity.Xsocket);
        assertEquals(1, PrinterSockets.opened.size());
    }

    @Test
    public void theSystemPrinterGoesThroughAWebViewToThePrintManager() {
        // An empty printer name selects the system printer.
        Tiskarna screen = open("", "UTF-8", 1, false);
        screen.findViewById(R.id.test_tisk).performClick();
        assertEquals(screen.getString(R.string.pl_tisknu), ShadowToast.getTextOfLatestToast());
        assertTrue("no Bluetooth for the system printer", PrinterSockets.opened.isEmpty());

        // the same call as Tiskarna's; Robolectric's WebView renders nothing, so the page load is told by hand
        tisk printer = new tisk(screen.getBaseContext());
        printer.setup(sample, "Účtenka<br><br>", MainActivity.CON_SYS_TISKARNA, "UTF-8", 18, null);
        assertEquals("Účtenka<br><br>", shadowOf(printer.mWebView).getLastLoadDataWithBaseURL().data);
        shadowOf(printer.mWebView).getWebViewClient().onPageFinished(printer.mWebView, null);
        // Once the page has finished, the printer drops its WebView.
        assertNull(printer.mWebView);

        koupit licence = Screens.open(R.id.act_licence, koupit.class);
        // The licence screen's print button is clicked even though it is invisible, and it answers
        // with pl_neni.
        licence.findViewById(R.id.kou_tisk).performClick();
        assertEquals(licence.getString(R.string.pl_neni), ShadowToast.getTextOfLatestToast());
    }

    /** The index-th socket the app opened to a printer, once it exists. */
    private static BluetoothSocket socket(int index) throws InterruptedException {
        // Polls for up to 10 s until the socket at this index exists; after that, get throws
        // IndexOutOfBoundsException.
        long end = System.currentTimeMillis() + 10_000;
        while (PrinterSockets.opened.size() <= index && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return PrinterSockets.opened.get(index);
    }

    /** What the printer received, once at least the given number of bytes has come (and a moment more). */
    private static byte[] printed(BluetoothSocket socket, int atLeast) throws Exception {
        // The pipe carries everything the app wrote to this socket's output stream.
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + 10_000;
        do {
            // Waiting before each read also lets bytes arriving just after the threshold get in,
            // so extra output makes the later array comparison fail.
            Thread.sleep(300);
            // Reads only what is available now; with nothing available, a zero-length read returns
            // 0 and writes nothing.
            byte[] chunk = new byte[sink.available()];
            received.write(chunk, 0, sink.read(chunk, 0, chunk.length));
        } while (received.size() < atLeast && System.currentTimeMillis() < end);
        return received.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            // Appends each part in argument order.
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
