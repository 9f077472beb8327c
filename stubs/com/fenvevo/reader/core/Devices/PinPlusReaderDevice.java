// Stand-in for the card-reader SDK (outside code, not served by any registry): an attached PIN+ reader, a device.
package com.fenvevo.reader.core.Devices;

import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.cardreader.events.CardReaderDeviceInfoEvent;
import com.fenvevo.reader.core.model.CardReaderDeviceInfo;

public class PinPlusReaderDevice extends CardReaderDevice {

    private final CardReaderDeviceInfo mDeviceInfo = new CardReaderDeviceInfo("1.0.0", false);

    public void deviceInfo() {
        ReaderModuleCoreState.getBus().post(new CardReaderDeviceInfoEvent());
    }

    public CardReaderDeviceInfo getDeviceInfo() throws com.fenvevo.reader.core.pinplus.model.CardReaderParseErrorException {
        return mDeviceInfo;
    }

    public CardReaderDeviceInfo getPinPlusDeviceInfo() {
        return mDeviceInfo;
    }
}
