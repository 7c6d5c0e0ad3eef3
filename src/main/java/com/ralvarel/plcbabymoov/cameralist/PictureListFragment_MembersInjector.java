/*
 * Injects a PictureListFragment with the flag provider and one StringPairState. In
 * DaggerAppComponent the StringPairState provider is the cached one that the videos, camera list,
 * confirm dialog and other injectors also get, so dialogEvents here points to that one shared
 * object.
 */
package com.ralvarel.plcbabymoov.cameralist;

import com.belmerex.core.flags.BooleanFieldInjector;
import com.belmerex.mbccommon.event.StringPairState;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Injects PictureListFragment with the shared flag and a StringPairState stored as dialogEvents.
 * VideosFragment_MembersInjector has the same shape for VideosFragment.
 */
public final class PictureListFragment_MembersInjector implements MembersInjector<PictureListFragment> {
  private final Provider<Boolean> flagProvider;
  private final Provider<StringPairState> stringPairProvider;

  public PictureListFragment_MembersInjector(
      Provider<Boolean> flagProvider,
      Provider<StringPairState> stringPairProvider) {  
    // The asserts only check when assertions are enabled; otherwise a null provider fails at the
    // first injectMembers.
    assert flagProvider != null;
    this.flagProvider = flagProvider;  
    assert stringPairProvider != null;
    this.stringPairProvider = stringPairProvider;
  }

  public static MembersInjector<PictureListFragment> create(
      Provider<Boolean> flagProvider,
      Provider<StringPairState> stringPairProvider) {    return new PictureListFragment_MembersInjector(flagProvider, stringPairProvider);
  }

  @Override
  public void injectMembers(PictureListFragment instance) {    if (instance == null) {      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The flag helper call comes before the dialogEvents write.
    BooleanFieldInjector.injectFlag(instance, flagProvider);    instance.dialogEvents = stringPairProvider.get();  
  }
}
