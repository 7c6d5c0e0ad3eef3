/*
 * Fills BaseFragment.isTablet with a Boolean from a provider. The instance injector checks the
 * target for null first, while the static injectFlag lets other injectors set this inherited field
 * the same way.
 */
package com.belmerex.core.flags;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Sets BaseFragment.isTablet from flagProvider. get() is called on every injection, not once per
 * injector.
 */
public final class BooleanFieldInjector implements MembersInjector<BaseFragment> {
  private final Provider<Boolean> flagProvider;

  public BooleanFieldInjector(Provider<Boolean> flagProvider) {  
    assert flagProvider != null;
    this.flagProvider = flagProvider;
  }

  public static MembersInjector<BaseFragment> create(Provider<Boolean> flagProvider) {  
    return new BooleanFieldInjector(flagProvider);
  }

  @Override
  public void injectMembers(BaseFragment instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.isTablet = flagProvider.get();
  }

  /**
   * Without the null check, a null instance fails on the assignment with a NullPointerException
   * instead of the explicit message.
   */
  public static void injectFlag(BaseFragment instance, Provider<Boolean> flagProvider) {  
    instance.isTablet = flagProvider.get();
  }
}
