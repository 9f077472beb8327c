// Stand-in for the card-reader SDK (outside code, not served by any registry): the SDK's logger, onto android.util.Log.
package com.fenvevo.android.logging;

public final class Log {
    private static final String TAG = "ReaderSDK";

    public static void d(String message) {
        android.util.Log.d(TAG, message);
    }

    public static void w(String message) {
        android.util.Log.w(TAG, message);
    }

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }
}
