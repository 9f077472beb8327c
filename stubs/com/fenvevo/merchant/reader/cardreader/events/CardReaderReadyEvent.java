// Stand-in for the card-reader SDK (outside code, not served by any registry): a detected reader is ready.
package com.fenvevo.merchant.reader.cardreader.events;

import com.fenvevo.reader.core.Devices.CardReaderDevice;

public class CardReaderReadyEvent {

    private final CardReaderDevice mDevice;

    public CardReaderReadyEvent(CardReaderDevice device) {
        mDevice = device;
    }

    public CardReaderDevice getDevice() {
        return mDevice;
    }
}
