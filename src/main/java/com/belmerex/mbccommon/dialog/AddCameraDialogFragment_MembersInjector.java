/*
 * Dagger members injector for AddCameraDialogFragment: create or the constructor stores a Provider
 * of TitleState, and each later injectMembers call writes one value from it into the fragment.
 */
package com.belmerex.mbccommon.dialog;

import com.belmerex.mbccommon.event.TitleState;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Sets AddCameraDialogFragment.listener from dataProvider on each injection. A null instance
 * throws NullPointerException before the provider is asked.
 */
public final class AddCameraDialogFragment_MembersInjector implements MembersInjector<AddCameraDialogFragment> {
  private final Provider<TitleState> dataProvider;

  public AddCameraDialogFragment_MembersInjector(Provider<TitleState> dataProvider) {  
    // Java assertions run only when they are enabled, so a null provider may pass here and fail
    // later at get().
    assert dataProvider != null;
    this.dataProvider = dataProvider;
  }

  public static MembersInjector<AddCameraDialogFragment> create(Provider<TitleState> dataProvider) {  
    return new AddCameraDialogFragment_MembersInjector(dataProvider);
  }

  @Override
  public void injectMembers(AddCameraDialogFragment instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get() runs on every call, so whether fragments share one TitleState depends on how the
    // provider is scoped.
    instance.listener = dataProvider.get();
  }
}
