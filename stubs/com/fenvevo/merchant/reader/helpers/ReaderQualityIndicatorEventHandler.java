// Stand-in for the card-reader SDK (outside code, not served by any registry): the setup quality measurement; it only logs.
package com.fenvevo.merchant.reader.helpers;

import com.fenvevo.android.logging.Log;

public class ReaderQualityIndicatorEventHandler {

    public void start() {
        Log.d("quality measurement started");
    }

    public void finishAndSend(String event) {
        Log.d("quality measurement " + event);
    }
}
