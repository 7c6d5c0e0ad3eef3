/*
 * Supplies the Context held by a ContextHolder: get() delegates to provideContext, which calls
 * module.getContext() again on every call and throws if it returns null.
 */
package com.belmerex.core.context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import android.content.Context;

public final class ContextProvider implements Factory<Context> {  
  private final ContextHolder module;

  public ContextProvider(ContextHolder module) {  
    // The assert runs only when assertions are enabled; otherwise a null module shows up only at
    // the first get().
    assert module != null;
    this.module = module;
  }

  @Override
  public Context get() {  
    return provideContext();
  }

  public static Factory<Context> create(ContextHolder module) {  
    return new ContextProvider(module);
  }

  public Context provideContext() {  
    return Preconditions.checkNotNull(module.getContext(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
