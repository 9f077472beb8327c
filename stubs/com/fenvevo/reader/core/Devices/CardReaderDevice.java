package com.fenvevo.reader.core.Devices;

// Stand-in for the card-reader SDK (outside code, not served by any registry): a detected card reader.
public abstract class CardReaderDevice {
}
