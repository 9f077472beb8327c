// Stand-in for the card-reader SDK (outside code, not served by any registry): the reader answered a command.
package com.fenvevo.merchant.reader.events;

public class CardReaderResponseEvent {
}
