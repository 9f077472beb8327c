// Stand-in for the card-reader SDK (outside code, not served by any registry): the Bluetooth Smart scanner, a device scan.
package com.fenvevo.merchant.reader.controllers;

import com.fenvevo.android.logging.Log;
import com.fenvevo.reader.core.model.ReaderType;

public class CardReaderBTSmartDiscoveryController {

    public interface ScanAbortListener {
        void onScanAborted();
    }

    public void startScan(ReaderType readerType) {
        Log.d("Bluetooth Smart scan started for " + readerType);
    }

    public void abortScan(ScanAbortListener listener) {
        Log.d("Bluetooth Smart scan aborted");
        listener.onScanAborted();
    }
}
