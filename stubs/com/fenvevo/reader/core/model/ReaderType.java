// Stand-in for the card-reader SDK (outside code, not served by any registry): the reader kind chosen for checkout.
package com.fenvevo.reader.core.model;

public enum ReaderType {
    AIR, PIN_PLUS
}
