// Stand-in for the card-reader SDK (outside code, not served by any registry): how a reader is connected.
package com.fenvevo.reader.core.model;

public enum ConnectionMode {
    BLUETOOTH_SMART, CABLE
}
