package com.belmerex.mbccommon.event;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StateModule_ProvideLabelStateFactory implements Factory<LabelState> {
  private final StateFactory module;

  public StateModule_ProvideLabelStateFactory(StateFactory module) {  
    assert module != null;
    this.module = module;
  }

  /**
   * Calls createLabelState on every get and keeps no instance here. A null result throws
   * NullPointerException rather than being injected.
   */
  @Override
  public LabelState get() {    return Preconditions.checkNotNull(
        module.createLabelState(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LabelState> create(StateFactory module) {    return new StateModule_ProvideLabelStateFactory(module);
  }
}
