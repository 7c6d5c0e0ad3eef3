package com.belmerex.mbccommon.event;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StateModule_ProvideCounterStateFactory implements Factory<CounterState> {
  private final StateFactory module;

  public StateModule_ProvideCounterStateFactory(StateFactory module) {  
    assert module != null;
    this.module = module;
  }

  /**
   * Calls createCounterState on every get and keeps no instance here. A null result throws
   * NullPointerException rather than being injected.
   */
  @Override
  public CounterState get() {    return Preconditions.checkNotNull(
        module.createCounterState(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<CounterState> create(StateFactory module) {    return new StateModule_ProvideCounterStateFactory(module);
  }
}
