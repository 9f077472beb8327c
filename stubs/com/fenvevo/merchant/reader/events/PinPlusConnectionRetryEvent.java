package com.fenvevo.merchant.reader.events;

// Stand-in for the card-reader SDK (outside code, not served by any registry): the PIN+ setup retries detection.
public class PinPlusConnectionRetryEvent {
}
