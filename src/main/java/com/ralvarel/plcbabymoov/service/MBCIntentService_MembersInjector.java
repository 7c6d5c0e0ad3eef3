/*
 * Keeps one Provider of OkHttpClient and, on each injectMembers call, stores its result in the
 * given MBCIntentService. The static create method is only a shortcut to the constructor.
 */
package com.ralvarel.plcbabymoov.service;

import dagger.MembersInjector;
import javax.inject.Provider;
import okhttp3.OkHttpClient;

/**
 * Fills MBCIntentService.httpClient, the shared client the share answer is sent with.
 */
public final class MBCIntentService_MembersInjector implements MembersInjector<MBCIntentService> {
  private final Provider<OkHttpClient> httpClientProvider;

  public MBCIntentService_MembersInjector(Provider<OkHttpClient> httpClientProvider) {
    // With JVM assertions off, a null provider passes this check and throws NullPointerException
    // at the first injectMembers instead.
    assert httpClientProvider != null;
    this.httpClientProvider = httpClientProvider;
  }

  public static MembersInjector<MBCIntentService> create(Provider<OkHttpClient> httpClientProvider) {
    return new MBCIntentService_MembersInjector(httpClientProvider);
  }

  @Override
  public void injectMembers(MBCIntentService instance) {
    // Checked first, so the provider is never asked for a client when there is no service to
    // receive it.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The field is assigned directly, so httpClient has to stay non-private in MBCIntentService.
    instance.httpClient = httpClientProvider.get();
  }
}
