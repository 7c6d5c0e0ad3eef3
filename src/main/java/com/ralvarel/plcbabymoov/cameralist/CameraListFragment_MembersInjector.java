/*
 * Fills a CameraListFragment from four providers. The flag goes through BooleanFieldInjector, then
 * messageEvent, renameEvent and previewEvent are set from the StringPairState, PairState and
 * NameState providers, in that order. DaggerAppComponent passes cached providers, so previewEvent
 * is the same NameState its getNameState returns.
 */
package com.ralvarel.plcbabymoov.cameralist;

import com.belmerex.core.flags.BooleanFieldInjector;
import com.belmerex.mbccommon.event.NameState;
import com.belmerex.mbccommon.event.PairState;
import com.belmerex.mbccommon.event.StringPairState;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class CameraListFragment_MembersInjector implements MembersInjector<CameraListFragment> {
  private final Provider<Boolean> flagProvider;
  private final Provider<StringPairState> stringPairProvider;
  private final Provider<PairState> pairProvider;
  private final Provider<NameState> nameProvider;

  public CameraListFragment_MembersInjector(
      Provider<Boolean> flagProvider,
      Provider<StringPairState> stringPairProvider,
      Provider<PairState> pairProvider,
      Provider<NameState> nameProvider) {  
    // The asserts run only with assertions enabled; if they are off, a null provider is stored and
    // fails later at get.
    assert flagProvider != null;
    this.flagProvider = flagProvider;  
    assert stringPairProvider != null;
    this.stringPairProvider = stringPairProvider;  
    assert pairProvider != null;
    this.pairProvider = pairProvider;  
    assert nameProvider != null;
    this.nameProvider = nameProvider;
  }

  public static MembersInjector<CameraListFragment> create(
      Provider<Boolean> flagProvider,
      Provider<StringPairState> stringPairProvider,
      Provider<PairState> pairProvider,
      Provider<NameState> nameProvider) {    return new CameraListFragment_MembersInjector(flagProvider, stringPairProvider, pairProvider, nameProvider);
  }

  @Override
  public void injectMembers(CameraListFragment instance) {    if (instance == null) {      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each call does one get on every provider; a null fragment is rejected first with a
    // NullPointerException.
    BooleanFieldInjector.injectFlag(instance, flagProvider);    instance.messageEvent = stringPairProvider.get();    instance.renameEvent = pairProvider.get();    instance.previewEvent = nameProvider.get();  
  }
}
