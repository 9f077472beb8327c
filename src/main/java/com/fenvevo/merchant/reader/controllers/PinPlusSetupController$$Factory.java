package com.fenvevo.merchant.reader.controllers;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

/**
 * Factory class for com.fenvevo.merchant.reader.controllers.PinPlusSetupController
 * It creates the instances and does the injection.
 *
 * Note: This class was generated, please do not modify (see {@link com.fenvevo.merchant.reader.controllers.PinPlusSetupController$$MemberInjector}
 * for writing injection in a different class)
 */
public final class PinPlusSetupController$$Factory implements Factory<PinPlusSetupController> {

  /**
   * One member injector per factory, reused for every instance it creates.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private MemberInjector<PinPlusSetupController> memberInjector = new com.fenvevo.merchant.reader.controllers.PinPlusSetupController$$MemberInjector();

  @Override
  public final PinPlusSetupController createInstance(Scope scope) {
    // The instance is injected in the scope it was requested from, since getTargetScope() returns
    // that scope unchanged.
    Scope targetScope = getTargetScope(scope);
    com.fenvevo.merchant.reader.controllers.PinPlusSetupController pinPlusSetupController = new com.fenvevo.merchant.reader.controllers.PinPlusSetupController();
    memberInjector.inject(pinPlusSetupController, targetScope);
    return pinPlusSetupController;
  }

  @Override
  public final Scope getTargetScope(Scope scope) {
    return scope;
  }

  @Override
  public final boolean hasProvidesSingletonInScopeAnnotation() {
    // Both flags false: each request builds a new controller instead of caching one in a scope.
    return false;
  }

  @Override
  public final boolean hasScopeAnnotation() {
    return false;
  }

}
