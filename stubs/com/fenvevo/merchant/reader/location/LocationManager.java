// Stand-in for the card-reader SDK (outside code, not served by any registry): answers from Android's location setting and permission.
package com.fenvevo.merchant.reader.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class LocationManager {

    public interface LocationStatusListener {
        void onStatus(boolean locationEnabled, boolean hasPermission);
    }

    private final Context mContext;

    public LocationManager(Context context) {
        mContext = context;
    }

    public void areLocationServicesEnabled(LocationStatusListener listener, Activity activity) {
        Context context = activity != null ? activity : mContext;
        android.location.LocationManager system =
                (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean hasPermission = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        listener.onStatus(system.isLocationEnabled(), hasPermission);
    }
}
