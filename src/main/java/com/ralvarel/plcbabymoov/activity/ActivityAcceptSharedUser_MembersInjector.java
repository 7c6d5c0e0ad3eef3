/*
 * Copies one StringPairState and one OkHttpClient from the providers into an
 * ActivityAcceptSharedUser on each injectMembers call. DaggerAppComponent passes it the
 * component's DoubleCheck-cached providers, so every activity it injects gets the same two
 * objects.
 */
package com.ralvarel.plcbabymoov.activity;

import com.belmerex.mbccommon.event.StringPairState;

import okhttp3.OkHttpClient;
import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Fills the dialogEvent and okhttp fields of ActivityAcceptSharedUser from two providers fixed
 * at construction. One injector serves every instance.
 */
public final class ActivityAcceptSharedUser_MembersInjector implements MembersInjector<ActivityAcceptSharedUser> {
  private final Provider<StringPairState> apiProvider;
  private final Provider<OkHttpClient> clientProvider;

  public ActivityAcceptSharedUser_MembersInjector(
      Provider<StringPairState> apiProvider,
      Provider<OkHttpClient> clientProvider) {  
    // These asserts check only when assertions are enabled; otherwise a null provider is stored
    // and first fails with a NullPointerException inside injectMembers.
    assert apiProvider != null;
    this.apiProvider = apiProvider;  
    assert clientProvider != null;
    this.clientProvider = clientProvider;
  }

  public static MembersInjector<ActivityAcceptSharedUser> create(
      Provider<StringPairState> apiProvider,
      Provider<OkHttpClient> clientProvider) {    return new ActivityAcceptSharedUser_MembersInjector(apiProvider, clientProvider);
  }

  @Override
  public void injectMembers(ActivityAcceptSharedUser instance) {    if (instance == null) {      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // A null activity has already been rejected above, before either provider is read.
    instance.dialogEvent = apiProvider.get();    instance.okhttp = clientProvider.get();  
  }
}
