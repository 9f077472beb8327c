// Stand-in for the card-reader SDK (outside code, not served by any registry): analytics; it only logs.
package com.fenvevo.merchant.reader.tracking;

import com.fenvevo.android.logging.Log;

public class AnalyticsTracker {

    public void track(String event) {
        Log.d("analytics " + event);
    }
}
