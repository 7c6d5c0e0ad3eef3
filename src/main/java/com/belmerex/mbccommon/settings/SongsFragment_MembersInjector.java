/*
 * Holds three providers fixed at construction and fills a SongsFragment from them on each
 * injectMembers call, the flag through BooleanFieldInjector and the two event fields by direct
 * assignment.
 */
package com.belmerex.mbccommon.settings;

import com.belmerex.core.flags.BooleanFieldInjector;
import com.belmerex.mbccommon.event.IntState;
import com.belmerex.mbccommon.event.StringPairState;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Sets the inherited flag, the delete-dialog event and the help event of SongsFragment. A null
 * instance throws NullPointerException before any provider is asked.
 */
public final class SongsFragment_MembersInjector implements MembersInjector<SongsFragment> {
  private final Provider<Boolean> flagProvider;
  /**
   * Feeds the field named event with a StringPairState; helpEvent below takes an IntState.
   */
  private final Provider<StringPairState> eventProvider;
  private final Provider<IntState> helpEventProvider;

  /**
   * The asserts only run with assertions enabled, so a null provider can otherwise reach
   * injectMembers.
   */
  public SongsFragment_MembersInjector(Provider<Boolean> flagProvider, Provider<StringPairState> eventProvider, Provider<IntState> helpEventProvider) {  
    assert flagProvider != null;
    this.flagProvider = flagProvider;
    assert eventProvider != null;
    this.eventProvider = eventProvider;
    assert helpEventProvider != null;
    this.helpEventProvider = helpEventProvider;
  }

  public static MembersInjector<SongsFragment> create(Provider<Boolean> flagProvider, Provider<StringPairState> eventProvider, Provider<IntState> helpEventProvider) {  
    return new SongsFragment_MembersInjector(flagProvider, eventProvider, helpEventProvider);
  }

  @Override
  public void injectMembers(SongsFragment instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    BooleanFieldInjector.injectFlag(instance, flagProvider);
    // Each inject asks both providers again rather than caching, so repeated calls may yield new
    // objects.
    instance.event = eventProvider.get();
    instance.helpEvent = helpEventProvider.get();
  }
}
