// Stand-in for the card-reader SDK (outside code, not served by any registry): which reader is saved or selected.
package com.fenvevo.merchant.reader.helpers;

import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager;
import com.fenvevo.merchant.reader.models.ReaderConfigurationModel;
import com.fenvevo.reader.core.model.Reader;
import com.fenvevo.reader.core.model.ReaderType;

public class CardReaderHelper {

    public boolean isPinPlusFamilyReaderSaved(ReaderPreferencesManager preferences) {
        return isSaved(preferences, Reader.Type.PIN_PLUS);
    }

    public boolean isAirReaderSaved(ReaderPreferencesManager preferences) {
        return isSaved(preferences, Reader.Type.AIR);
    }

    public boolean isAirSelected(ReaderConfigurationModel model) {
        return model.getSelectedReaderType() == ReaderType.AIR;
    }

    private static boolean isSaved(ReaderPreferencesManager preferences, Reader.Type type) {
        Reader reader = preferences.getReader();
        return reader != null && reader.getType() == type;
    }
}
