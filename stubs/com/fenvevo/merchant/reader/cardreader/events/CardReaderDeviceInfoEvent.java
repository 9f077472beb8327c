// Stand-in for the card-reader SDK (outside code, not served by any registry): the reader's device info has arrived.
package com.fenvevo.merchant.reader.cardreader.events;

public class CardReaderDeviceInfoEvent {
}
