/*
 * Dagger members injector for ConfirmDialogFragment: create or the constructor stores a Provider
 * of StringPairState, and each later injectMembers call writes one value from it into the
 * fragment.
 */
package com.belmerex.mbccommon.dialog;

import com.belmerex.mbccommon.event.StringPairState;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Sets ConfirmDialogFragment.listener from dataProvider on each injection. A null instance throws
 * NullPointerException before the provider is asked.
 */
public final class ConfirmDialogFragment_MembersInjector implements MembersInjector<ConfirmDialogFragment> {
  private final Provider<StringPairState> dataProvider;

  public ConfirmDialogFragment_MembersInjector(Provider<StringPairState> dataProvider) {  
    // Java assertions run only when they are enabled, so a null provider may pass here and fail
    // later at get().
    assert dataProvider != null;
    this.dataProvider = dataProvider;
  }

  public static MembersInjector<ConfirmDialogFragment> create(Provider<StringPairState> dataProvider) {  
    return new ConfirmDialogFragment_MembersInjector(dataProvider);
  }

  @Override
  public void injectMembers(ConfirmDialogFragment instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get() runs on every call, so whether fragments share one StringPairState depends on how the
    // provider is scoped.
    instance.listener = dataProvider.get();
  }
}
