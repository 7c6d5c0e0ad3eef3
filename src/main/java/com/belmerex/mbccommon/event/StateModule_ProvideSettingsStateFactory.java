package com.belmerex.mbccommon.event;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StateModule_ProvideSettingsStateFactory implements Factory<SettingsState> {
  private final StateFactory module;

  public StateModule_ProvideSettingsStateFactory(StateFactory module) {  
    assert module != null;
    this.module = module;
  }

  /**
   * Calls createSettingsState on every get and keeps no instance here. A null result throws
   * NullPointerException rather than being injected.
   */
  @Override
  public SettingsState get() {    return Preconditions.checkNotNull(
        module.createSettingsState(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SettingsState> create(StateFactory module) {    return new StateModule_ProvideSettingsStateFactory(module);
  }
}
