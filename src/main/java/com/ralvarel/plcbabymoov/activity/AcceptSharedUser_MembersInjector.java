package com.ralvarel.plcbabymoov.activity;

import com.belmerex.mbccommon.event.StringPairState;

import d.w;
import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Fills the stringPair and httpClient fields of ActivityAcceptSharedUser from two providers fixed
 * at construction. One injector serves every instance.
 */
public final class AcceptSharedUser_MembersInjector implements MembersInjector<ActivityAcceptSharedUser> {
  private final Provider<StringPairState> apiProvider;
  private final Provider<w> clientProvider;

  public AcceptSharedUser_MembersInjector(
      Provider<StringPairState> apiProvider,
      Provider<w> clientProvider) {  
    // These checks run only when Java assertions are enabled. Otherwise a null provider is stored
    // and fails at the first inject.
    assert apiProvider != null;
    this.apiProvider = apiProvider;  
    assert clientProvider != null;
    this.clientProvider = clientProvider;
  }

  public static MembersInjector<ActivityAcceptSharedUser> create(
      Provider<StringPairState> apiProvider,
      Provider<w> clientProvider) {    return new AcceptSharedUser_MembersInjector(apiProvider, clientProvider);
  }

  @Override
  public void injectMembers(ActivityAcceptSharedUser instance) {    if (instance == null) {      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each call asks both providers again, so whether instances share objects depends on how the
    // providers were built.
    instance.stringPair = apiProvider.get();    instance.httpClient = clientProvider.get();  
  }
}
