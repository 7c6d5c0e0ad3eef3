/*
 * Dagger members injector for PasswordDialogFragment: create or the constructor stores a Provider
 * of LabelState, and each later injectMembers call writes one value from it into the fragment.
 */
package com.belmerex.mbccommon.dialog;

import com.belmerex.mbccommon.event.LabelState;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Sets PasswordDialogFragment.event from dataProvider on each injection. A null instance throws
 * NullPointerException before the provider is asked.
 */
public final class PasswordDialogFragment_MembersInjector implements MembersInjector<PasswordDialogFragment> {
  private final Provider<LabelState> dataProvider;

  public PasswordDialogFragment_MembersInjector(Provider<LabelState> dataProvider) {  
    // Java assertions run only when they are enabled, so a null provider may pass here and fail
    // later at get().
    assert dataProvider != null;
    this.dataProvider = dataProvider;
  }

  public static MembersInjector<PasswordDialogFragment> create(Provider<LabelState> dataProvider) {  
    return new PasswordDialogFragment_MembersInjector(dataProvider);
  }

  @Override
  public void injectMembers(PasswordDialogFragment instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get() runs on every call, so whether fragments share one LabelState depends on how the
    // provider is scoped.
    instance.event = dataProvider.get();
  }
}
