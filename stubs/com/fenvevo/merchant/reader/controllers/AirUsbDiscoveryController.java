// Stand-in for the card-reader SDK (outside code, not served by any registry): the Air USB scanner, a device scan; it only logs.
package com.fenvevo.merchant.reader.controllers;

import com.fenvevo.android.logging.Log;

public class AirUsbDiscoveryController {

    public void discover() {
        Log.d("Air USB discovery started");
    }
}
