/*
 * Dagger members injector for TextInputDialogFragment: create wraps a ResultState provider, and
 * injectMembers writes one value from it into the fragment's event field.
 */
package com.belmerex.mbccommon.dialog;

import com.belmerex.mbccommon.event.ResultState;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Sets TextInputDialogFragment.event from dataProvider on each injection. A null instance throws
 * NullPointerException before the provider is asked.
 */
public final class TextInputDialogFragment_MembersInjector implements MembersInjector<TextInputDialogFragment> {
  private final Provider<ResultState> dataProvider;

  public TextInputDialogFragment_MembersInjector(Provider<ResultState> dataProvider) {  
    // The assert runs only with assertions enabled; otherwise a null provider is stored and fails
    // at the first injection.
    assert dataProvider != null;
    this.dataProvider = dataProvider;
  }

  public static MembersInjector<TextInputDialogFragment> create(Provider<ResultState> dataProvider) {  
    return new TextInputDialogFragment_MembersInjector(dataProvider);
  }

  @Override
  public void injectMembers(TextInputDialogFragment instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Direct field write, so event must stay non-private in TextInputDialogFragment.
    instance.event = dataProvider.get();
  }
}
