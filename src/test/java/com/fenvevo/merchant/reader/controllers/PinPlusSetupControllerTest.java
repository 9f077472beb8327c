/*
 * Tests the PIN+ reader setup flow of PinPlusSetupController. The controller and
 * ReaderPreferencesManager are taken from one Toothpick scope opened on the Robolectric
 * application, and the controller talks over the EventBus from ReaderModuleCoreState. A test
 * usually starts a scan with start, drives the main looper, and reads the outcome from the sticky
 * CardReaderConnectionResultEvent. Recorder collects the retry and response events the setup posts
 * along the way. Some tests replace the controller's mReaderCoreManager or mPinPlusReaderDevice
 * fields directly.
 */
package com.fenvevo.merchant.reader.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.bluetooth.ScannedCardReaderDevice;
import com.fenvevo.merchant.reader.cardreader.ReaderCoreManager;
import com.fenvevo.merchant.reader.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.reader.cardreader.events.CardReaderNotFoundEvent;
import com.fenvevo.merchant.reader.events.CardReaderConnectionResultEvent;
import com.fenvevo.merchant.reader.events.CardReaderResponseEvent;
import com.fenvevo.merchant.reader.events.CardReaderResultEvent.Result;
import com.fenvevo.merchant.reader.events.PinPlusConnectionRetryEvent;
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager;
import com.fenvevo.merchant.reader.models.ReaderConfigurationModel;
import com.fenvevo.reader.core.Devices.PinPlusReaderDevice;
import com.fenvevo.reader.core.model.ConnectionMode;
import com.fenvevo.reader.core.model.Reader;
import com.fenvevo.reader.core.model.ReaderType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import toothpick.Scope;
import toothpick.Toothpick;

/** One PIN+ reader setup, with the controller had from the SDK's scope as the SDK has it. */
@RunWith(RobolectricTestRunner.class)
public class PinPlusSetupControllerTest {

    /** What else the setup posts on the bus. */
    public static class Recorder {
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void onRetry(PinPlusConnectionRetryEvent event) {
            events.add(event);
        }

        @Subscribe
        public void onResponse(CardReaderResponseEvent event) {
            events.add(event);
        }
    }

    private final Recorder recorder = new Recorder();
    private Scope scope;
    private EventBus bus;
    private PinPlusSetupController controller;

    @Before
    public void setUp() {
        scope = Toothpick.openScope(RuntimeEnvironment.getApplication());
        // The tests rely on this scope handing the controller the same ReaderPreferencesManager
        // they read and write through scope.getInstance.
        controller = scope.getInstance(PinPlusSetupController.class);
        bus = ReaderModuleCoreState.getBus();
        bus.register(recorder);
        // Scanning needs an enabled adapter; without this the scan paths under test would not run.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private void start(ReaderType readerType, ConnectionMode mode) {
        // The mode is given twice, to the setter and to startDeviceScan, as the controller's
        // callers do.
        controller.setConnectionMode(mode);
        controller.startDeviceScan(readerType, mode, false);
    }

    private Result result() {
        // A sticky event stays on the bus after it is posted, so the result can be read after the
        // controller has unregistered; this is null until a result is posted.
        CardReaderConnectionResultEvent event = bus.getStickyEvent(CardReaderConnectionResultEvent.class);
        return event == null ? null : event.getResult();
    }

    private static void idle() {
        // Runs only main-looper tasks that are due now. Delayed ones, such as a timeout, need
        // runToEndOfTasks or idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cableDetectionSucceedsWithTheDeviceInfo() {
        start(ReaderType.PIN_PLUS, ConnectionMode.CABLE);
        // Nothing has been decided before the looper runs, so detection completes in a task posted
        // to the main thread.
        assertNull(result());
        idle();

        CardReaderConnectionResultEvent event = bus.getStickyEvent(CardReaderConnectionResultEvent.class);
        assertEquals(Result.SUCCESS, event.getResult());
        assertEquals("1.0.0", event.getDeviceInfo().getFirmwareVersionString());
        assertEquals("1.0.0", scope.getInstance(ReaderPreferencesManager.class).getSavedReaderMainSoftwareVersion());
        // After success the controller leaves the bus, so later reader events cannot change the
        // result.
        assertFalse(bus.isRegistered(controller));
        // With no reader saved, the setup posts neither a retry nor a response event.
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void aSavedPinPlusReaderIsAskedToShowItsMessageFirst() {
        scope.getInstance(ReaderPreferencesManager.class)
                .setReader(new Reader(Reader.Type.PIN_PLUS, "00:11:22:33:44:55", "PIN+", null, null));
        start(ReaderType.PIN_PLUS, ConnectionMode.CABLE);
        idle();

        // Only a saved PIN+ reader makes the setup post exactly one CardReaderResponseEvent
        // alongside the success.
        assertEquals(Result.SUCCESS, result());
        assertEquals(1, recorder.events.size());
        assertTrue(recorder.events.get(0) instanceof CardReaderResponseEvent);
    }

    @Test
    public void notFoundRetriesOnceThenFails() {
        start(ReaderType.PIN_PLUS, ConnectionMode.CABLE);

        // The first not-found posts a retry event and keeps the controller registered, with no
        // result yet.
        bus.post(new CardReaderNotFoundEvent());
        assertEquals(1, recorder.events.size());
        assertTrue(recorder.events.get(0) instanceof PinPlusConnectionRetryEvent);
        assertTrue("detecting again", bus.isRegistered(controller));
        assertNull(result());

        // The second not-found ends in FAILURE without posting a second retry event, so the setup
        // retries at most once.
        bus.post(new CardReaderNotFoundEvent());
        assertEquals(Result.FAILURE, result());
        assertEquals(1, recorder.events.size());
        // The detection task queued by start is still pending; running it now must not turn the
        // sticky FAILURE into SUCCESS.
        idle();
        assertEquals("a late reader changes nothing", Result.FAILURE, result());
    }

    @Test
    public void aReaderThatNeverAnswersFailsInTime() {
        // An empty detectCardReader means no reader ever answers, so only the controller's own
        // timeout can end the setup.
        controller.mReaderCoreManager = new ReaderCoreManager() {
            @Override
            public void detectCardReader(ConnectionMode connectionMode) {
            }
        };
        start(ReaderType.PIN_PLUS, ConnectionMode.CABLE);
        idle();
        assertNull(result());

        // The timeout is a delayed task that idle() leaves alone; runToEndOfTasks advances the
        // clock past it.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertEquals(Result.FAILURE, result());
        assertFalse(bus.isRegistered(controller));
    }

    @Test
    public void anErrorFailsWithoutADeviceAndRetriesWithOne() {
        // Registered without a scan. With mPinPlusReaderDevice still null, an error event fails at
        // once.
        controller.register();
        bus.post(new CardReaderErrorEvent());
        assertEquals(Result.FAILURE, result());
        // Clears the sticky FAILURE so the second half can assert that no result was posted.
        bus.removeAllStickyEvents();

        // With a device present, the same error posts a retry instead of a result. The first half
        // posted no recorder events, so the retry is element 0.
        controller.mPinPlusReaderDevice = new PinPlusReaderDevice();
        controller.register();
        bus.post(new CardReaderErrorEvent());
        assertTrue(recorder.events.get(0) instanceof PinPlusConnectionRetryEvent);
        assertNull(result());
    }

    private static void setLocationEnabled(boolean enabled) {
        Context app = RuntimeEnvironment.getApplication();
        // Sets the location state on the LocationManager shadow that the Bluetooth Smart path
        // checks.
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(enabled);
    }

    @Test
    public void bluetoothSmartNeedsLocation() {
        setLocationEnabled(false);
        start(ReaderType.PIN_PLUS, ConnectionMode.BLUETOOTH_SMART);
        idle();
        // Bluetooth Smart with location off ends with LOCATION_DISABLED rather than starting a
        // scan.
        assertEquals(Result.LOCATION_DISABLED, result());
    }

    @Test
    public void theScannersStartAndAbort() {
        setLocationEnabled(true);
        start(ReaderType.PIN_PLUS, ConnectionMode.BLUETOOTH_SMART);
        idle();
        assertNull(result());
        assertTrue(logged("Bluetooth Smart scan started for PIN_PLUS"));

        boolean[] aborted = {false};
        // The assertion right after the call shows that abortBtScan runs its callback before it
        // returns.
        controller.abortBtScan(() -> aborted[0] = true);
        assertTrue(aborted[0]);

        controller.onAirUsbSelected();
        assertTrue(logged("Air USB discovery started"));
    }

    @Test
    public void theAirFamilyDiscoversFirst() {
        // For AIR, classic discovery starts synchronously in start, stops after 1000 ms with
        // detection not yet begun, and detection succeeds once another 500 ms have passed, 1500 ms
        // in all.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        start(ReaderType.AIR, ConnectionMode.CABLE);
        assertTrue(adapter.isDiscovering());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(adapter.isDiscovering());
        assertFalse(logged("detectCardReader"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        idle();
        assertEquals(Result.SUCCESS, result());
    }

    @Test
    public void aChosenBluetoothSmartAirIsSavedDetectedAndCanBeTroubleshot() {
        // The selected type is set before the device is chosen; onBtSmartDeviceSelected saves the
        // reader with the device's type and address.
        scope.getInstance(ReaderConfigurationModel.class).setSelectedReaderType(ReaderType.AIR);
        controller.onBtSmartDeviceSelected(new ScannedCardReaderDevice(Reader.Type.AIR, "AA:BB:CC:DD:EE:FF", "Air 1", "uuid-1"));

        Reader saved = scope.getInstance(ReaderPreferencesManager.class).getReader();
        assertEquals(Reader.Type.AIR, saved.getType());
        assertEquals("AA:BB:CC:DD:EE:FF", saved.getAddress());
        assertFalse(controller.isPinPlusLiteSelected());
        assertTrue(controller.isAirTroubleshootingEnabled());
        // Forgetting the type turns troubleshooting off, but it does not stop the detection
        // already scheduled, which still succeeds after the same 1500 ms as a plain AIR start.
        controller.forgetSelectedReaderType();
        assertFalse(controller.isAirTroubleshootingEnabled());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        idle();
        assertEquals(Result.SUCCESS, result());
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReaderSDK")) {
            // A prefix match, so a log message with trailing details still counts. Every
            // "ReaderSDK" entry logged so far in the test is searched.
            if (item.msg.startsWith(message)) {
                return true;
            }
        }
        return false;
    }
}
