// Stand-in for the card-reader SDK (outside code, not served by any registry): the PIN+ setup retries detection.
package com.fenvevo.merchant.reader.events;

public class PinPlusConnectionRetryEvent {
}
