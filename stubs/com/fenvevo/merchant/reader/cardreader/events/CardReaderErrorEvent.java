// Stand-in for the card-reader SDK (outside code, not served by any registry): the reader reported an error.
package com.fenvevo.merchant.reader.cardreader.events;

public class CardReaderErrorEvent {
}
