package com.belmerex.mbccommon.event;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StateModule_ProvideIntStateFactory implements Factory<IntState> {
  private final StateFactory module;

  public StateModule_ProvideIntStateFactory(StateFactory module) {  
    assert module != null;
    this.module = module;
  }

  /**
   * Calls createIntState on every get and keeps no instance here. A null result throws
   * NullPointerException rather than being injected.
   */
  @Override
  public IntState get() {    return Preconditions.checkNotNull(
        module.createIntState(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IntState> create(StateFactory module) {    return new StateModule_ProvideIntStateFactory(module);
  }
}
