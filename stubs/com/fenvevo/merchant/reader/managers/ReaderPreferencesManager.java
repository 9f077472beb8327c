// Stand-in for the card-reader SDK (outside code, not served by any registry): keeps the saved reader and its firmware version.
package com.fenvevo.merchant.reader.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvevo.reader.core.model.Reader;

public class ReaderPreferencesManager {

    private final SharedPreferences mPreferences;

    public ReaderPreferencesManager(Context context) {
        mPreferences = context.getSharedPreferences("reader", Context.MODE_PRIVATE);
    }

    public void setReader(Reader reader) {
        mPreferences.edit()
                .putString("type", reader.getType().name())
                .putString("address", reader.getAddress())
                .putString("name", reader.getName())
                .putString("service_uuid", reader.getServiceUUID())
                .apply();
    }

    public Reader getReader() {
        String type = mPreferences.getString("type", null);
        if (type == null) {
            return null;
        }
        return new Reader(Reader.Type.valueOf(type), mPreferences.getString("address", null),
                mPreferences.getString("name", null), mPreferences.getString("service_uuid", null), null);
    }

    public void setSavedReaderMainSoftwareVersion(String version) {
        mPreferences.edit().putString("main_software_version", version).apply();
    }

    public String getSavedReaderMainSoftwareVersion() {
        return mPreferences.getString("main_software_version", null);
    }
}
