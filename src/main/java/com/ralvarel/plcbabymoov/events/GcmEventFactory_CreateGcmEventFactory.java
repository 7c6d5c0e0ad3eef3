/*
 * Adapts GcmEventFactory.createGcmEvent to Dagger's Factory interface. get calls the module every
 * time and throws a NullPointerException if it returns null.
 */
package com.ralvarel.plcbabymoov.events;

import com.belmerex.mbccommon.event.FlagState;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class GcmEventFactory_CreateGcmEventFactory implements Factory<FlagState> {
  private final GcmEventFactory module;

  public GcmEventFactory_CreateGcmEventFactory(GcmEventFactory module) {  
    assert module != null;
    this.module = module;
  }

  /**
   * DaggerAppComponent wraps this factory in DoubleCheck, so get is reached only until one value
   * is cached.
   */
  @Override
  public FlagState get() {    return Preconditions.checkNotNull(
        module.createGcmEvent(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<FlagState> create(GcmEventFactory module) {    return new GcmEventFactory_CreateGcmEventFactory(module);
  }
}
