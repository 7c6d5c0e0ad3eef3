package com.belmerex.mbccommon.event;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StateModule_ProvideStringPairStateFactory implements Factory<StringPairState> {
  private final StateFactory module;

  public StateModule_ProvideStringPairStateFactory(StateFactory module) {  
    assert module != null;
    this.module = module;
  }

  /**
   * Calls createStringPairState on every get and keeps no instance here. A null result throws
   * NullPointerException rather than being injected.
   */
  @Override
  public StringPairState get() {    return Preconditions.checkNotNull(
        module.createStringPairState(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<StringPairState> create(StateFactory module) {    return new StateModule_ProvideStringPairStateFactory(module);
  }
}
