package com.fenvevo.reader.core.pinplus.model;

// Stand-in for the card-reader SDK (outside code, not served by any registry): a reader's answer could not be parsed.
public class CardReaderParseErrorException extends Exception {
}
