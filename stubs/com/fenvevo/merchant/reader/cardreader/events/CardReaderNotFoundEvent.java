package com.fenvevo.merchant.reader.cardreader.events;

// Stand-in for the card-reader SDK (outside code, not served by any registry): detection found no reader.
public class CardReaderNotFoundEvent {
}
