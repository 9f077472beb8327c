package cz.elnotec.sumup.conetswsumup;

import android.app.Application;

import com.fenvevo.merchant.reader.api.SumUpState;

/**
 * Application subclass whose only task is to initialise the SumUp SDK state.
 */
public class SampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process, before any activity uses the SDK.
        SumUpState.init(this);
    }

}
