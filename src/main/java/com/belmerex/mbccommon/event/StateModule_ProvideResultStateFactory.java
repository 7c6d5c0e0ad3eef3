package com.belmerex.mbccommon.event;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StateModule_ProvideResultStateFactory implements Factory<ResultState> {
  private final StateFactory module;

  public StateModule_ProvideResultStateFactory(StateFactory module) {  
    assert module != null;
    this.module = module;
  }

  /**
   * Calls createResultState on every get and keeps no instance here. A null result throws
   * NullPointerException rather than being injected.
   */
  @Override
  public ResultState get() {    return Preconditions.checkNotNull(
        module.createResultState(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ResultState> create(StateFactory module) {    return new StateModule_ProvideResultStateFactory(module);
  }
}
