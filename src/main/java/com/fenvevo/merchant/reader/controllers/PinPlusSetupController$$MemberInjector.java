/*
 * Fills the ten injected fields of a PinPlusSetupController from a Toothpick Scope, with one
 * scope.getInstance lookup per dependency type. PinPlusSetupController$$Factory calls inject right
 * after running the no-argument constructor, passing the scope it got. The fields are
 * package-private or protected, which is why this injector sits in the controller's package.
 */
package com.fenvevo.merchant.reader.controllers;

import toothpick.MemberInjector;
import toothpick.Scope;

/**
 * Member injector class for com.fenvevo.merchant.reader.controllers.PinPlusSetupController
 * It injects the fields and calls the methods annotated for injection.
 *
 * Note: This class was generated, please do not modify.
 */
public final class PinPlusSetupController$$MemberInjector implements MemberInjector<PinPlusSetupController> {
  /**
   * Injects into an existing target and never creates one, so it works for instances built by the
   * factory and for ones built elsewhere.
   */
  @Override
  public final void inject(PinPlusSetupController target, Scope scope) {

    // Each dependency is resolved through the given scope, so whatever that scope binds for the
    // class, singleton or new instance, is what the controller receives.
    target.mBluetoothHelper = scope.getInstance(com.fenvevo.merchant.reader.helpers.BluetoothHelper.class);
    target.mReaderCoreManager = scope.getInstance(com.fenvevo.merchant.reader.cardreader.ReaderCoreManager.class);
    target.mReaderConfigurationModel = scope.getInstance(com.fenvevo.merchant.reader.models.ReaderConfigurationModel.class);
    target.mCardReaderHelper = scope.getInstance(com.fenvevo.merchant.reader.helpers.CardReaderHelper.class);
    target.mReaderPreferencesManager = scope.getInstance(com.fenvevo.merchant.reader.managers.ReaderPreferencesManager.class);
    target.mQualityEventHandler = scope.getInstance(com.fenvevo.merchant.reader.helpers.ReaderQualityIndicatorEventHandler.class);
    target.mLocationManager = scope.getInstance(com.fenvevo.merchant.reader.location.LocationManager.class);
    target.mAirUsbDiscoveryController = scope.getInstance(com.fenvevo.merchant.reader.controllers.AirUsbDiscoveryController.class);
    target.mAnalyticsTracker = scope.getInstance(com.fenvevo.merchant.reader.tracking.AnalyticsTracker.class);
    target.mCardReaderBTSmartDiscoveryController = scope.getInstance(com.fenvevo.merchant.reader.controllers.CardReaderBTSmartDiscoveryController.class);
  }
}
