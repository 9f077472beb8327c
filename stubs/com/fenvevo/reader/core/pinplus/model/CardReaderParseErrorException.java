// Stand-in for the card-reader SDK (outside code, not served by any registry): a reader's answer could not be parsed.
package com.fenvevo.reader.core.pinplus.model;

public class CardReaderParseErrorException extends Exception {
}
