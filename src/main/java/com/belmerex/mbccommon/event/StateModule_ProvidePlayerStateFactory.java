package com.belmerex.mbccommon.event;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StateModule_ProvidePlayerStateFactory implements Factory<PlayerState> {
  private final StateFactory module;

  public StateModule_ProvidePlayerStateFactory(StateFactory module) {  
    assert module != null;
    this.module = module;
  }

  /**
   * Calls createPlayerState on every get and keeps no instance here. A null result throws
   * NullPointerException rather than being injected.
   */
  @Override
  public PlayerState get() {    return Preconditions.checkNotNull(
        module.createPlayerState(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PlayerState> create(StateFactory module) {    return new StateModule_ProvidePlayerStateFactory(module);
  }
}
