/*
 * Copies a Boolean from a provider into BaseActivity.landscape. The instance injector rejects a
 * null target before asking the provider. The static injectFlag lets injectors for subclasses set
 * the same inherited field through the same code.
 */
package com.belmerex.core.activity;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class BooleanMembersInjector implements MembersInjector<BaseActivity> {
  private final Provider<Boolean> flagProvider;

  public BooleanMembersInjector(Provider<Boolean> flagProvider) {  
    assert flagProvider != null;
    this.flagProvider = flagProvider;
  }

  public static MembersInjector<BaseActivity> create(Provider<Boolean> flagProvider) {  
    return new BooleanMembersInjector(flagProvider);
  }

  @Override
  public void injectMembers(BaseActivity instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.landscape = flagProvider.get();
  }

  /**
   * Has no null check, so a null instance fails with a NullPointerException on the assignment.
   */
  public static void injectFlag(BaseActivity instance, Provider<Boolean> flagProvider) {  
    instance.landscape = flagProvider.get();
  }
}
