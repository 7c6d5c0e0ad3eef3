package com.belmerex.mbccommon.event;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StateModule_ProvideNameStateFactory implements Factory<NameState> {
  private final StateFactory module;

  public StateModule_ProvideNameStateFactory(StateFactory module) {  
    assert module != null;
    this.module = module;
  }

  /**
   * Calls createNameState on every get and keeps no instance here. A null result throws
   * NullPointerException rather than being injected.
   */
  @Override
  public NameState get() {    return Preconditions.checkNotNull(
        module.createNameState(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<NameState> create(StateFactory module) {    return new StateModule_ProvideNameStateFactory(module);
  }
}
