/*
 * Dagger members injector for CamerasHelpDialogFragment: create or the constructor stores a
 * Provider of IntState, and each later injectMembers call writes one value from it into the
 * fragment.
 */
package com.belmerex.mbccommon.dialog;

import com.belmerex.mbccommon.event.IntState;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Sets CamerasHelpDialogFragment.event from dataProvider on each injection. A null instance throws
 * NullPointerException before the provider is asked.
 */
public final class CamerasHelpDialogFragment_MembersInjector implements MembersInjector<CamerasHelpDialogFragment> {
  private final Provider<IntState> dataProvider;

  public CamerasHelpDialogFragment_MembersInjector(Provider<IntState> dataProvider) {  
    // Java assertions run only when they are enabled, so a null provider may pass here and fail
    // later at get().
    assert dataProvider != null;
    this.dataProvider = dataProvider;
  }

  public static MembersInjector<CamerasHelpDialogFragment> create(Provider<IntState> dataProvider) {  
    return new CamerasHelpDialogFragment_MembersInjector(dataProvider);
  }

  @Override
  public void injectMembers(CamerasHelpDialogFragment instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get() runs on every call, so whether fragments share one IntState depends on how the
    // provider is scoped.
    instance.event = dataProvider.get();
  }
}
