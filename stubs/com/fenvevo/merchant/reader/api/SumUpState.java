// Stand-in for the card-reader SDK (outside code, not served by any registry): the SDK state. init opens one scope, named by the
// application, whose module binds one instance of each reader part, and one event bus.
package com.fenvevo.merchant.reader.api;

import android.content.Context;

import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.cardreader.ReaderCoreManager;
import com.fenvevo.merchant.reader.controllers.AirUsbDiscoveryController;
import com.fenvevo.merchant.reader.controllers.CardReaderBTSmartDiscoveryController;
import com.fenvevo.merchant.reader.helpers.BluetoothHelper;
import com.fenvevo.merchant.reader.helpers.CardReaderHelper;
import com.fenvevo.merchant.reader.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.reader.location.LocationManager;
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager;
import com.fenvevo.merchant.reader.models.ReaderConfigurationModel;
import com.fenvevo.merchant.reader.tracking.AnalyticsTracker;

import org.greenrobot.eventbus.EventBus;

import toothpick.Scope;
import toothpick.Toothpick;
import toothpick.config.Module;

public final class SumUpState {

    public static void init(Context context) {
        final Context app = context.getApplicationContext();
        Scope scope = Toothpick.openScope(app);
        scope.installModules(new Module() {{
            bind(BluetoothHelper.class).toInstance(new BluetoothHelper());
            bind(ReaderCoreManager.class).toInstance(new ReaderCoreManager());
            bind(ReaderConfigurationModel.class).toInstance(new ReaderConfigurationModel());
            bind(CardReaderHelper.class).toInstance(new CardReaderHelper());
            bind(ReaderPreferencesManager.class).toInstance(new ReaderPreferencesManager(app));
            bind(ReaderQualityIndicatorEventHandler.class).toInstance(new ReaderQualityIndicatorEventHandler());
            bind(LocationManager.class).toInstance(new LocationManager(app));
            bind(AirUsbDiscoveryController.class).toInstance(new AirUsbDiscoveryController());
            bind(AnalyticsTracker.class).toInstance(new AnalyticsTracker());
            bind(CardReaderBTSmartDiscoveryController.class).toInstance(new CardReaderBTSmartDiscoveryController());
        }});
        ReaderModuleCoreState.init(scope, new EventBus());
    }
}
