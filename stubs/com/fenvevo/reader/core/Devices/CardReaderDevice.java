// Stand-in for the card-reader SDK (outside code, not served by any registry): a detected card reader.
package com.fenvevo.reader.core.Devices;

public abstract class CardReaderDevice {
}
