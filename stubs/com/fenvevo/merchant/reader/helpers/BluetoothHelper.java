// Stand-in for the card-reader SDK (outside code, not served by any registry): Bluetooth discovery, on the default adapter.
package com.fenvevo.merchant.reader.helpers;

import android.bluetooth.BluetoothAdapter;

public class BluetoothHelper {

    public void startDiscovery() {
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
    }

    public void cancelDiscovery() {
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
    }
}
