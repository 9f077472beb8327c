// Stand-in for the card-reader SDK (outside code, not served by any registry): detection found no reader.
package com.fenvevo.merchant.reader.cardreader.events;

public class CardReaderNotFoundEvent {
}
