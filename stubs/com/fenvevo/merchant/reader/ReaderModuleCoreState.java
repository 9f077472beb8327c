// Stand-in for the card-reader SDK (outside code, not served by any registry): the reader module's one state: its scope and its bus.
package com.fenvevo.merchant.reader;

import org.greenrobot.eventbus.EventBus;

import toothpick.Scope;
import toothpick.Toothpick;

public final class ReaderModuleCoreState {

    private static ReaderModuleCoreState sInstance;
    private final Scope mScope;
    private final EventBus mBus;

    private ReaderModuleCoreState(Scope scope, EventBus bus) {
        mScope = scope;
        mBus = bus;
    }

    public static void init(Scope scope, EventBus bus) {
        sInstance = new ReaderModuleCoreState(scope, bus);
    }

    public static ReaderModuleCoreState Instance() {
        return sInstance;
    }

    public static EventBus getBus() {
        return sInstance.mBus;
    }

    public void inject(Object target) {
        Toothpick.inject(target, mScope);
    }
}
