// Stand-in for the card-reader SDK (outside code, not served by any registry): the reader core, a device. It answers as an attached
// PIN+ reader does: detection is answered on the bus a moment later, from the main looper.
package com.fenvevo.merchant.reader.cardreader;

import android.os.Handler;
import android.os.Looper;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.reader.events.CardReaderResponseEvent;
import com.fenvevo.reader.core.Devices.PinPlusReaderDevice;
import com.fenvevo.reader.core.model.ConnectionMode;

public class ReaderCoreManager {

    private PinPlusReaderDevice mDevice;

    public void detectCardReader(ConnectionMode connectionMode) {
        Log.d("detectCardReader " + connectionMode);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mDevice = new PinPlusReaderDevice();
                ReaderModuleCoreState.getBus().post(new CardReaderReadyEvent(mDevice));
            }
        });
    }

    public void showDefaultMessageOnPinPlusDevice() {
        if (mDevice != null) {
            ReaderModuleCoreState.getBus().post(new CardReaderResponseEvent());
        }
    }

    public void forgetDevice() {
        mDevice = null;
    }
}
