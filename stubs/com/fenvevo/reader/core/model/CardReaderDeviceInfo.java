// Stand-in for the card-reader SDK (outside code, not served by any registry): what a reader tells of itself.
package com.fenvevo.reader.core.model;

public class CardReaderDeviceInfo {

    private final String mFirmwareVersion;
    private final boolean mBornDevice;

    public CardReaderDeviceInfo(String firmwareVersion, boolean bornDevice) {
        mFirmwareVersion = firmwareVersion;
        mBornDevice = bornDevice;
    }

    public String getFirmwareVersionString() {
        return mFirmwareVersion;
    }

    public boolean isBornDevice() {
        return mBornDevice;
    }
}
