/*
 * Runs the setup flow that finds and connects a PIN+ card reader and reports one connection result
 * per attempt. startDeviceScan either starts a Bluetooth Smart scan, first checking location
 * services on API 23 and later, or goes straight to detection. Detection registers the controller
 * on the module event bus and arms a 30 second timeout. Bus events then drive it: ready, then
 * device info, then sometimes a response, with one retry after the first error. Every outcome ends
 * in reportConnectionResult, which unregisters, clears the retry flag and posts a sticky
 * CardReaderConnectionResultEvent.
 */
package com.fenvevo.merchant.reader.controllers;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.bluetooth.ScannedCardReaderDevice;
import com.fenvevo.merchant.reader.cardreader.ReaderCoreManager;
import com.fenvevo.merchant.reader.cardreader.events.CardReaderDeviceInfoEvent;
import com.fenvevo.merchant.reader.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.reader.cardreader.events.CardReaderNotFoundEvent;
import com.fenvevo.merchant.reader.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.reader.events.CardReaderConnectionResultEvent;
import com.fenvevo.merchant.reader.events.CardReaderResponseEvent;
import com.fenvevo.merchant.reader.events.CardReaderResultEvent.Result;
import com.fenvevo.merchant.reader.events.PinPlusConnectionRetryEvent;
import com.fenvevo.merchant.reader.helpers.BluetoothHelper;
import com.fenvevo.merchant.reader.helpers.CardReaderHelper;
import com.fenvevo.merchant.reader.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.reader.location.LocationManager;
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager;
import com.fenvevo.merchant.reader.models.ReaderConfigurationModel;
import com.fenvevo.merchant.reader.tracking.AnalyticsTracker;
import com.fenvevo.merchant.reader.tracking.ReaderMonitoringTracking;
import com.fenvevo.reader.core.Devices.CardReaderDevice;
import com.fenvevo.reader.core.Devices.PinPlusReaderDevice;
import com.fenvevo.reader.core.model.CardReaderDeviceInfo;
import com.fenvevo.reader.core.model.ConnectionMode;
import com.fenvevo.reader.core.model.Reader;
import com.fenvevo.reader.core.model.ReaderType;
import com.fenvevo.reader.core.pinplus.model.CardReaderParseErrorException;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PinPlusSetupController {

    /**
     * Magic number because we have nothing else to tag the precise event
     */
    private static final int TIMEOUT_MESSAGE = 0;
    /**
     * If the location status callback has not arrived within 15 seconds of startDeviceScan asking
     * for it, the location handler reports LOCATION_DISABLED.
     */
    private static final long LOCATION_STATUS_RESPONSE_TIMEOUT_MS = 15_000;
    /**
     * Upper bound for a detection attempt; a reader that has given no result and no error within
     * 30 seconds is reported as FAILURE.
     */
    private static final long DETECTION_TIMEOUT_MS = 30_000;
    @Inject
    protected BluetoothHelper mBluetoothHelper;
    @Inject
    protected ReaderCoreManager mReaderCoreManager;
    @Inject
    ReaderConfigurationModel mReaderConfigurationModel;
    @Inject
    CardReaderHelper mCardReaderHelper;
    @Inject
    ReaderPreferencesManager mReaderPreferencesManager;
    @Inject
    ReaderQualityIndicatorEventHandler mQualityEventHandler;
    @Inject
    LocationManager mLocationManager;
    @Inject
    AirUsbDiscoveryController mAirUsbDiscoveryController;
    @Inject
    AnalyticsTracker mAnalyticsTracker;
    /**
     * Read by onDetectionError when it restarts detection. It is only assigned through
     * setConnectionMode, so callers must set it before a retry can happen.
     */
    private ConnectionMode mConnectionMode;
    private Reader.Type mSelectedReaderType;
    @Inject
    CardReaderBTSmartDiscoveryController mCardReaderBTSmartDiscoveryController;

    /**
     * Weak, so the controller does not keep the activity alive. It is null until
     * setActivityReference is called, and get() may return null once the activity is gone; either
     * way the location check receives null.
     */
    private WeakReference<Activity> mActivityReference;

    /**
     * Set when a CardReaderReadyEvent brings a PIN+ device and cleared by forgetDevice. Whether it
     * is null decides how onCardReaderError reacts.
     */
    public PinPlusReaderDevice mPinPlusReaderDevice;
    private CardReaderDeviceInfo mCardReaderDeviceInfo;

    /**
     * True after the first detection error of an attempt; cleared by the second error and by every
     * reported result.
     */
    private boolean mHasRetriedDetection;
    /**
     * The only assignment shown sets FALSE in onBtSmartDeviceSelected, so isPinPlusLiteSelected
     * returns null before any Bluetooth Smart selection.
     */
    private Boolean mIsPinPlusLiteSelected;

    /**
     * Handler to wait for error while running reader detection. Will get
     * handleMessage() called if nothing has happened.
     */
    private final Handler mDetectionTimeoutHandler = new Handler() {
        // Each message here is the TIMEOUT_MESSAGE posted by startCardReaderDetection, because the
        // runnables posted to this handler run without reaching handleMessage. unregister removes
        // the pending timeout once a result is reported.
        @Override
        public void handleMessage(Message message) {
            reportFailure(Result.FAILURE);
        }
    };

    /**
     * Handler to wait some seconds to receive LocationManager's callback, if we don't get
     * the callback in defined time, firing LOCATION_DISABLED Result.
     */
    private final Handler mLocationTimeoutHandler = new Handler() {
        // Reached only when the 15 second TIMEOUT_MESSAGE from startDeviceScan fires before
        // onStatus removes it.
        @Override
        public void handleMessage(Message message) {
            reportFailure(Result.LOCATION_DISABLED);
        }
    };

    @Inject
    public PinPlusSetupController() {
        // Injects this instance itself, so it gets its fields whether it is built directly or by
        // the factory, which injects the same fields again.
        ReaderModuleCoreState.Instance().inject(this);
    }

    /**
     * Each call forgets any connected device, starts a quality-indicator measurement and clears
     * the stored device info, so isDeviceFound is false until new info arrives. With
     * startDetection set, scanning is skipped whatever the connection mode.
     */
    public void startDeviceScan(ReaderType readerType, ConnectionMode connectionMode, boolean startDetection) {
        Log.d("startDeviceScan() " + connectionMode);
        mReaderCoreManager.forgetDevice();
        mQualityEventHandler.start();

        mCardReaderDeviceInfo = null;
        if (startDetection) {
            startCardReaderDetection(readerType, connectionMode);
            return;
        }

        switch (connectionMode) {
            case BLUETOOTH_SMART: {

                // From API 23 on, the Bluetooth Smart scan only starts after location services are
                // reported enabled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final Activity locationActivity;
                    if (mActivityReference != null) {
                        locationActivity = mActivityReference.get();
                    } else {
                        locationActivity = null;
                    }

                    // The timeout is queued before the status query. In onStatus, a still-pending
                    // message means the answer came in time. A callback arriving after the timeout
                    // has fired, or after unregister removed it, finds no message and does
                    // nothing.
                    mLocationTimeoutHandler.sendEmptyMessageDelayed(TIMEOUT_MESSAGE,
                            LOCATION_STATUS_RESPONSE_TIMEOUT_MS);
                    mLocationTimeoutHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mLocationManager.areLocationServicesEnabled(new LocationManager.LocationStatusListener() {
                                @Override
                                public void onStatus(boolean locationEnabled, boolean hasPermission) {

                                    // Consuming the message here makes sure only one of the two
                                    // paths, callback or timeout, ever reports.
                                    if (mLocationTimeoutHandler.hasMessages(TIMEOUT_MESSAGE)) {
                                        mLocationTimeoutHandler.removeMessages(TIMEOUT_MESSAGE);

                                        if (!locationEnabled) {
                                            reportFailure(Result.LOCATION_DISABLED);
                                        } else {
                                            mCardReaderBTSmartDiscoveryController.startScan(readerType);
                                            ReaderMonitoringTracking.trackScanStartedSetup(mAnalyticsTracker);
                                        }
                                    }
                                }
                            }, locationActivity);
                        }
                    });
                } else {
                    mCardReaderBTSmartDiscoveryController.startScan(readerType);
                    ReaderMonitoringTracking.trackScanStartedSetup(mAnalyticsTracker);
                }
            }

            // This break ends the BLUETOOTH_SMART case; its braces close before it.
            break;
            case CABLE:
                startCardReaderDetection(readerType, connectionMode);
                break;
            default:
                // Any mode other than BLUETOOTH_SMART or CABLE fails fast here, before anything is
                // registered.
                throw new IllegalStateException("Unknown connection mode " + connectionMode);
        }
    }

    /**
     * Registers before detecting so that no reader event is missed, then arms the 30 second
     * FAILURE timeout. For Air-family types, Bluetooth discovery starts now, is cancelled 1000 ms
     * later, and detection starts 500 ms after that, about 1.5 seconds after the call. These
     * runnables sit on mDetectionTimeoutHandler. unregister removes only TIMEOUT_MESSAGE, while
     * onDetectionError clears everything with removeCallbacksAndMessages(null).
     */
    private void startCardReaderDetection(ReaderType readerType, final ConnectionMode connectionMode) {
        register();
        mDetectionTimeoutHandler.sendEmptyMessageDelayed(TIMEOUT_MESSAGE, DETECTION_TIMEOUT_MS);
        if (com.fenvevo.reader.core.CardReaderHelper.isAirFamilyCheckoutPreference(readerType)) {
            mDetectionTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // cancel discovery in order to start reader detection
                    mBluetoothHelper.cancelDiscovery();

                    // short delay before starting card reader detection
                    mDetectionTimeoutHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mReaderCoreManager.detectCardReader(connectionMode);
                        }
                    }, 500);
                }
            }, 1000);

            // start discovery, which is cancelled again after a second
            mBluetoothHelper.startDiscovery();
        } else {
            mReaderCoreManager.detectCardReader(connectionMode);
        }
    }

    /**
     * Saves the scanned device as the chosen reader and drops any current device before detecting
     * again over Bluetooth Smart. Detection uses the configuration model's selected type, not the
     * scanned device's type, which is kept separately in mSelectedReaderType.
     */
    public void onBtSmartDeviceSelected(ScannedCardReaderDevice device) {
        Log.d("onBtSmartDeviceSelected() called with: device = [" + device + "]");
        mIsPinPlusLiteSelected = Boolean.FALSE;
        mSelectedReaderType = device.getReaderType();
        mReaderPreferencesManager.setReader(new Reader(
                device.getReaderType(),
                device.getAddress(),
                device.getName(),
                device.getServiceUUID(),
                null
        ));

        forgetDevice();
        startCardReaderDetection(mReaderConfigurationModel.getSelectedReaderType(), ConnectionMode.BLUETOOTH_SMART);
    }

    /**
     * In some instances like pairing we want to track that the device selected was "PIN+ Lite"
     *
     * @return true if the user selected / checked "PIN+ Lite as the device to pair with"
     */
    public Boolean isPinPlusLiteSelected() {
        return mIsPinPlusLiteSelected;
    }

    /**
     * Only hands off to AirUsbDiscoveryController; this controller does not register or arm a
     * timeout for it.
     */
    public void onAirUsbSelected() {
        mAirUsbDiscoveryController.discover();
    }

    /**
     * An error with no PIN+ device yet fails at once without a retry. An error after a device
     * became ready goes through the single-retry path.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderError(CardReaderErrorEvent event) {
        if (mPinPlusReaderDevice == null) {
            Log.e("Unexpected event" + event);
            reportFailure(Result.FAILURE);
        } else {
            Log.d("Error connecting to PIN+ device " + event.toString());
            onDetectionError();
        }
    }

    /**
     * Asks for device info; the answer comes back as a CardReaderDeviceInfoEvent handled below. A
     * non-PIN+ device ends the attempt as FAILURE.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderReady(CardReaderReadyEvent event) {
        final CardReaderDevice device = event.getDevice();
        if (device instanceof PinPlusReaderDevice) {
            mPinPlusReaderDevice = (PinPlusReaderDevice) device;
            mPinPlusReaderDevice.deviceInfo();
        } else {
            Log.e("Not a PIN+ device");
            reportFailure(Result.FAILURE);
        }
    }

    /**
     * Stores the parsed info and firmware version, failing if parsing throws. It succeeds at once
     * when no PIN+ family reader was saved or the device reports itself as born. Otherwise it
     * shows the default message and waits for onCardReaderResponse to report.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderDeviceInfo(CardReaderDeviceInfoEvent deviceInfoEvent) {
        try {
            mCardReaderDeviceInfo = mPinPlusReaderDevice.getDeviceInfo();
            mReaderPreferencesManager.setSavedReaderMainSoftwareVersion(mCardReaderDeviceInfo.getFirmwareVersionString());
        } catch (CardReaderParseErrorException e) {
            Log.e("Error parsing device, probably in protected mode");
            reportFailure(Result.FAILURE);
            return;
        }

        if (!mCardReaderHelper.isPinPlusFamilyReaderSaved(mReaderPreferencesManager)
                || mPinPlusReaderDevice.getPinPlusDeviceInfo().isBornDevice()) {
            reportConnectionResult(Result.SUCCESS, mCardReaderDeviceInfo);
        } else {
            mReaderCoreManager.showDefaultMessageOnPinPlusDevice();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderResponse(CardReaderResponseEvent event) {
        // Because device info was stored before the default message was requested, a response that
        // follows it is reported as SUCCESS.
        if (isDeviceFound()) {
            reportConnectionResult(Result.SUCCESS, mCardReaderDeviceInfo);
        } else {
            reportFailure(Result.FAILURE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderNotFound(CardReaderNotFoundEvent notFoundEvent) {
        onDetectionError();
    }

    /**
     * Trace: on the first error the flag is false, so a retry event is posted, the flag becomes
     * true and the first measurement ends as failure. All queued timeouts and detection steps are
     * cleared and detection restarts with a new 30 second timeout. A second error finds the flag
     * true and reports FAILURE.
     */
    private void onDetectionError() {
        Log.e("onDetectionError()");

        // Allows one retry per attempt; the flag is reset whenever a result is reported, so the
        // next attempt retries again.
        if (mHasRetriedDetection) {
            Log.e("Retried already, giving up");
            mHasRetriedDetection = false;

            reportFailure(Result.FAILURE);
        } else {
            // if this is the first error, retry
            reportRetry();
            mHasRetriedDetection = true;

            // ends measurement of the first detection
            finishQualityIndicatorEvent(Result.FAILURE);

            mDetectionTimeoutHandler.removeCallbacksAndMessages(null);
            // reportRetry has just unregistered, so this call registers again and the retried
            // attempt still receives events.
            startCardReaderDetection(mReaderConfigurationModel.getSelectedReaderType(), mConnectionMode);
        }
    }

    private boolean isDeviceFound() {
        return mCardReaderDeviceInfo != null;
    }

    public CardReaderDeviceInfo getCardReaderDeviceInfo() {
        return mCardReaderDeviceInfo;
    }

    public void forgetDevice() {
        mReaderCoreManager.forgetDevice();
        mPinPlusReaderDevice = null;
    }

    /**
     * Forgetting the device first means a later attempt cannot use a reader left over from a
     * failed one.
     */
    private void reportFailure(@SuppressWarnings("SameParameterValue") Result failure) {
        forgetDevice();
        reportConnectionResult(failure, null);
    }

    /**
     * Unregisters first, which also cancels both timeouts, so no later event or timeout can report
     * a second result. The sticky post keeps the last result on the bus for subscribers that
     * register afterwards.
     */
    private void reportConnectionResult(Result success, CardReaderDeviceInfo cardReaderDeviceInfo) {
        unregister();
        mHasRetriedDetection = false;
        ReaderModuleCoreState.getBus().postSticky(new CardReaderConnectionResultEvent(success, cardReaderDeviceInfo));

        finishQualityIndicatorEvent(success);
    }

    /**
     * Unregisters without clearing mHasRetriedDetection or removing other queued callbacks;
     * onDetectionError does those steps itself.
     */
    private void reportRetry() {
        unregister();
        ReaderModuleCoreState.getBus().post(new PinPlusConnectionRetryEvent());
    }

    /**
     * Called once per reported result and once more when a first error leads to a retry, so a
     * retried attempt sends two measurements.
     */
    private void finishQualityIndicatorEvent(Result result) {
        if (result.isSuccess()) {
            mQualityEventHandler.finishAndSend("pinplus#setup#success");
        } else {
            mQualityEventHandler.finishAndSend("pinplus#setup#failure");
        }
    }

    /**
     * EventBus throws EventBusException when a subscriber is registered twice. Catching it lets
     * the retry path and repeated scans call this without checking first.
     */
    public void register() {
        try {
            ReaderModuleCoreState.getBus().register(this);
        } catch (EventBusException e) {
            Log.w("PinPlusSetupController already registered on bus");
        }
    }

    public void unregister() {
        ReaderModuleCoreState.getBus().unregister(this);
        mDetectionTimeoutHandler.removeMessages(TIMEOUT_MESSAGE);
        mLocationTimeoutHandler.removeMessages(TIMEOUT_MESSAGE);
    }

    public void abortBtScan(CardReaderBTSmartDiscoveryController.ScanAbortListener scanAbortListener) {
        mCardReaderBTSmartDiscoveryController.abortScan(scanAbortListener);
    }

    public ReaderType getReaderType() {
        return mReaderConfigurationModel.getSelectedReaderType();
    }

    public ConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    public void setConnectionMode(ConnectionMode connectionMode) {
        mConnectionMode = connectionMode;
    }

    public void setActivityReference(Activity activity) {
        mActivityReference = new WeakReference<>(activity);
    }

    /**
     * All three conditions must hold. mSelectedReaderType is only set by onBtSmartDeviceSelected,
     * so this stays false until a Bluetooth Smart Air device was picked and after
     * forgetSelectedReaderType.
     */
    public boolean isAirTroubleshootingEnabled() {
        return mCardReaderHelper.isAirSelected(mReaderConfigurationModel)
                && mCardReaderHelper.isAirReaderSaved(mReaderPreferencesManager)
                && mSelectedReaderType == Reader.Type.AIR;
    }

    /**
     * Keeps the selected reader type <code>AIR</code> in case it was detected before. This allows
     * to take some other action instead of just connecting to the reader (like prompting for troubleshooting).
     * Once it has been used, this setting should be cleared, so it's ready for the next device to
     * be detected.
     */
    public void forgetSelectedReaderType() {
        mSelectedReaderType = null;
    }

}
