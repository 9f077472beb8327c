// Stand-in for the card-reader SDK (outside code, not served by any registry): a saved reader.
package com.fenvevo.reader.core.model;

public class Reader {

    public enum Type {
        AIR, PIN_PLUS
    }

    private final Type mType;
    private final String mAddress;
    private final String mName;
    private final String mServiceUUID;

    public Reader(Type type, String address, String name, String serviceUUID, String serialNumber) {
        mType = type;
        mAddress = address;
        mName = name;
        mServiceUUID = serviceUUID;
    }

    public Type getType() {
        return mType;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getName() {
        return mName;
    }

    public String getServiceUUID() {
        return mServiceUUID;
    }
}
