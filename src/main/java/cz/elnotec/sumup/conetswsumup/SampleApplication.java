package cz.elnotec.sumup.conetswsumup;

import android.app.Application;
import android.os.StrictMode;

import com.fenvevo.merchant.reader.api.SumUpState;

/**
 * Application subclass that initialises the SumUp SDK state and the main thread's policy.
 */
public class SampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // the licence check, koupit and NastaveniActivity call their servers on the main thread,
        // whichever screen the system starts first
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        // Runs once per process, before any activity uses the SDK.
        SumUpState.init(this);
    }

}
