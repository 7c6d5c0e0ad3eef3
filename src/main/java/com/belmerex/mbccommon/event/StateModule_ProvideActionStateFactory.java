package com.belmerex.mbccommon.event;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StateModule_ProvideActionStateFactory implements Factory<ActionState> {
  private final StateFactory module;

  public StateModule_ProvideActionStateFactory(StateFactory module) {  
    assert module != null;
    this.module = module;
  }

  /**
   * Calls createActionState on every get and keeps no instance here. A null result throws
   * NullPointerException rather than being injected.
   */
  @Override
  public ActionState get() {    return Preconditions.checkNotNull(
        module.createActionState(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ActionState> create(StateFactory module) {    return new StateModule_ProvideActionStateFactory(module);
  }
}
