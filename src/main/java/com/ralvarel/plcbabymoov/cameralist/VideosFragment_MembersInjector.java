/*
 * Gives a VideosFragment the flag through BooleanFieldInjector and a StringPairState in
 * dialogEvents, reading each provider once per injectMembers call.
 */
package com.ralvarel.plcbabymoov.cameralist;

import com.belmerex.core.flags.BooleanFieldInjector;
import com.belmerex.mbccommon.event.StringPairState;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class VideosFragment_MembersInjector implements MembersInjector<VideosFragment> {
  private final Provider<Boolean> flagProvider;
  private final Provider<StringPairState> stringPairProvider;

  public VideosFragment_MembersInjector(
      Provider<Boolean> flagProvider,
      Provider<StringPairState> stringPairProvider) {  
    // The asserts are active only with assertions enabled; otherwise a null provider fails later,
    // at get.
    assert flagProvider != null;
    this.flagProvider = flagProvider;  
    assert stringPairProvider != null;
    this.stringPairProvider = stringPairProvider;
  }

  public static MembersInjector<VideosFragment> create(
      Provider<Boolean> flagProvider,
      Provider<StringPairState> stringPairProvider) {    return new VideosFragment_MembersInjector(flagProvider, stringPairProvider);
  }

  @Override
  public void injectMembers(VideosFragment instance) {    if (instance == null) {      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // With DaggerAppComponent's cached providers, every new fragment injected here receives the
    // same StringPairState instance.
    BooleanFieldInjector.injectFlag(instance, flagProvider);    instance.dialogEvents = stringPairProvider.get();  
  }
}
