// Stand-in for the card-reader SDK (outside code, not served by any registry): reader kinds at checkout.
package com.fenvevo.reader.core;

import com.fenvevo.reader.core.model.ReaderType;

public final class CardReaderHelper {

    public static boolean isAirFamilyCheckoutPreference(ReaderType readerType) {
        return readerType == ReaderType.AIR;
    }
}
