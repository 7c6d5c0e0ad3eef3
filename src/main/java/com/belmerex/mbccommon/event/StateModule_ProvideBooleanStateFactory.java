package com.belmerex.mbccommon.event;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StateModule_ProvideBooleanStateFactory implements Factory<BooleanState> {
  private final StateFactory module;

  public StateModule_ProvideBooleanStateFactory(StateFactory module) {  
    assert module != null;
    this.module = module;
  }

  /**
   * Calls createBooleanState on every get and keeps no instance here. A null result throws
   * NullPointerException rather than being injected.
   */
  @Override
  public BooleanState get() {    return Preconditions.checkNotNull(
        module.createBooleanState(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BooleanState> create(StateFactory module) {    return new StateModule_ProvideBooleanStateFactory(module);
  }
}
