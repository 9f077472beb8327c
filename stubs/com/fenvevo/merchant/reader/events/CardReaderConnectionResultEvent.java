// Stand-in for the card-reader SDK (outside code, not served by any registry): the outcome of a reader setup, with the device info on success.
package com.fenvevo.merchant.reader.events;

import com.fenvevo.reader.core.model.CardReaderDeviceInfo;

public class CardReaderConnectionResultEvent extends CardReaderResultEvent {

    private final CardReaderDeviceInfo mDeviceInfo;

    public CardReaderConnectionResultEvent(Result result, CardReaderDeviceInfo deviceInfo) {
        super(result);
        mDeviceInfo = deviceInfo;
    }

    public CardReaderDeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }
}
