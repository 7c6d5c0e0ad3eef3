package com.belmerex.mbccommon.event;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StateModule_ProvidePairStateFactory implements Factory<PairState> {
  private final StateFactory module;

  public StateModule_ProvidePairStateFactory(StateFactory module) {  
    assert module != null;
    this.module = module;
  }

  /**
   * Calls createPairState on every get and keeps no instance here. A null result throws
   * NullPointerException rather than being injected.
   */
  @Override
  public PairState get() {    return Preconditions.checkNotNull(
        module.createPairState(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PairState> create(StateFactory module) {    return new StateModule_ProvidePairStateFactory(module);
  }
}
