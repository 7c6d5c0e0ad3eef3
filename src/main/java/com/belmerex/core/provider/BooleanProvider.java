/*
 * Produces the tablet flag by passing the Context from contextProvider to TabletDetector.isTablet.
 * The context is fetched and the check is run again on every get(), so nothing is cached here.
 */
package com.belmerex.core.provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import android.content.Context;

public final class BooleanProvider implements Factory<Boolean> {  
  private final TabletDetector module;
  private final Provider<Context> contextProvider;

  public BooleanProvider(TabletDetector module, Provider<Context> contextProvider) {  
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public Boolean get() {  
    return provideBoolean();
  }

  public static Factory<Boolean> create(TabletDetector module, Provider<Context> contextProvider) {  
    return new BooleanProvider(module, contextProvider);
  }

  public Boolean provideBoolean() {  
    // Boolean.valueOf never returns null, so this precondition cannot fail; it only guards the
    // provider contract.
    return Preconditions.checkNotNull(java.lang.Boolean.valueOf(module.isTablet(contextProvider.get())), "Cannot return null from a non-@Nullable @Provides method");
  }
}
