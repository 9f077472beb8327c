// Stand-in for the card-reader SDK (outside code, not served by any registry): the reader type chosen for checkout.
package com.fenvevo.merchant.reader.models;

import com.fenvevo.reader.core.model.ReaderType;

public class ReaderConfigurationModel {

    private ReaderType mSelectedReaderType;

    public ReaderType getSelectedReaderType() {
        return mSelectedReaderType;
    }

    public void setSelectedReaderType(ReaderType readerType) {
        mSelectedReaderType = readerType;
    }
}
