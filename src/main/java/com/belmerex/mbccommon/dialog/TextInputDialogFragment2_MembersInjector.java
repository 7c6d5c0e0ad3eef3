/*
 * Dagger members injector for TextInputDialogFragment2: create or the constructor stores a
 * Provider of PairState, and each later injectMembers call writes one value from it into the
 * fragment.
 */
package com.belmerex.mbccommon.dialog;

import com.belmerex.mbccommon.event.PairState;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Sets TextInputDialogFragment2.listener from dataProvider on each injection. A null instance
 * throws NullPointerException before the provider is asked.
 */
public final class TextInputDialogFragment2_MembersInjector implements MembersInjector<TextInputDialogFragment2> {
  private final Provider<PairState> dataProvider;

  public TextInputDialogFragment2_MembersInjector(Provider<PairState> dataProvider) {  
    // Java assertions run only when they are enabled, so a null provider may pass here and fail
    // later at get().
    assert dataProvider != null;
    this.dataProvider = dataProvider;
  }

  public static MembersInjector<TextInputDialogFragment2> create(Provider<PairState> dataProvider) {  
    return new TextInputDialogFragment2_MembersInjector(dataProvider);
  }

  @Override
  public void injectMembers(TextInputDialogFragment2 instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get() runs on every call, so whether fragments share one PairState depends on how the
    // provider is scoped.
    instance.listener = dataProvider.get();
  }
}
