/*
 * Fills the CounterState field of a BasePreferenceFragment from a Provider. create or the
 * constructor wraps the provider; injectMembers does the assignment for an instance, and the
 * static injectDialogCancelled does the same for a single field.
 */
package com.belmerex.mbccommon.settings;

import com.belmerex.mbccommon.event.CounterState;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Sets BasePreferenceFragment.dialogCancelled from its provider on each injection. A null instance
 * throws NullPointerException before the provider is asked.
 */
public final class BasePreferenceFragment_MembersInjector implements MembersInjector<BasePreferenceFragment> {
  private final Provider<CounterState> dialogCancelledProvider;

  public BasePreferenceFragment_MembersInjector(Provider<CounterState> dialogCancelledProvider) {  
    assert dialogCancelledProvider != null;
    this.dialogCancelledProvider = dialogCancelledProvider;
  }

  public static MembersInjector<BasePreferenceFragment> create(Provider<CounterState> dialogCancelledProvider) {  
    return new BasePreferenceFragment_MembersInjector(dialogCancelledProvider);
  }

  @Override
  public void injectMembers(BasePreferenceFragment instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is asked on every call, and no CounterState is kept here.
    instance.dialogCancelled = dialogCancelledProvider.get();
  }

  /**
   * No null check here: with a null instance the provider is still asked first, and then the
   * assignment throws NullPointerException.
   */
  public static void injectDialogCancelled(BasePreferenceFragment instance, Provider<CounterState> dialogCancelledProvider) {  
    instance.dialogCancelled = dialogCancelledProvider.get();
  }
}
