// Stand-in for the card-reader SDK (outside code, not served by any registry): a reader found by a Bluetooth Smart scan.
package com.fenvevo.merchant.reader.bluetooth;

import com.fenvevo.reader.core.model.Reader;

public class ScannedCardReaderDevice {

    private final Reader.Type mReaderType;
    private final String mAddress;
    private final String mName;
    private final String mServiceUUID;

    public ScannedCardReaderDevice(Reader.Type readerType, String address, String name, String serviceUUID) {
        mReaderType = readerType;
        mAddress = address;
        mName = name;
        mServiceUUID = serviceUUID;
    }

    public Reader.Type getReaderType() {
        return mReaderType;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getName() {
        return mName;
    }

    public String getServiceUUID() {
        return mServiceUUID;
    }

    @Override
    public String toString() {
        return mReaderType + " " + mName + " " + mAddress;
    }
}
