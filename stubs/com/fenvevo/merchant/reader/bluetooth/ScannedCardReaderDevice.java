// Stand-in for the card-reader SDK (outside code, not served by any registry): a reader found by a Bluetooth Smart scan.
package com.fenvevo.merchant.reader.bluetooth;

import com.fenvevo.reader.core.model.Reader;

public class ScannedCardReaderDevice extends Reader {

    public ScannedCardReaderDevice(Reader.Type readerType, String address, String name, String serviceUUID) {
        super(readerType, address, name, serviceUUID, null);
    }

    public Reader.Type getReaderType() {
        return getType();
    }

    @Override
    public String toString() {
        return getType() + " " + getName() + " " + getAddress();
    }
}
