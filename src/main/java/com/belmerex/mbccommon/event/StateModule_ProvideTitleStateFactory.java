package com.belmerex.mbccommon.event;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StateModule_ProvideTitleStateFactory implements Factory<TitleState> {
  private final StateFactory module;

  public StateModule_ProvideTitleStateFactory(StateFactory module) {  
    assert module != null;
    this.module = module;
  }

  /**
   * Calls createTitleState on every get and keeps no instance here. A null result throws
   * NullPointerException rather than being injected.
   */
  @Override
  public TitleState get() {    return Preconditions.checkNotNull(
        module.createTitleState(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TitleState> create(StateFactory module) {    return new StateModule_ProvideTitleStateFactory(module);
  }
}
