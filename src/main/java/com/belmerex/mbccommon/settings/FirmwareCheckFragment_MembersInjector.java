package com.belmerex.mbccommon.settings;

import com.belmerex.core.flags.BooleanFieldInjector;
import okhttp3.OkHttpClient;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Sets the inherited flag and the HTTP client of FirmwareCheckFragment. A null instance throws
 * NullPointerException before any provider is asked.
 */
public final class FirmwareCheckFragment_MembersInjector implements MembersInjector<FirmwareCheckFragment> {
  private final Provider<Boolean> flagProvider;
  private final Provider<OkHttpClient> okHttpClientProvider;

  public FirmwareCheckFragment_MembersInjector(Provider<Boolean> flagProvider, Provider<OkHttpClient> okHttpClientProvider) {  
    assert flagProvider != null;
    this.flagProvider = flagProvider;
    assert okHttpClientProvider != null;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  public static MembersInjector<FirmwareCheckFragment> create(Provider<Boolean> flagProvider, Provider<OkHttpClient> okHttpClientProvider) {  
    return new FirmwareCheckFragment_MembersInjector(flagProvider, okHttpClientProvider);
  }

  @Override
  public void injectMembers(FirmwareCheckFragment instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    BooleanFieldInjector.injectFlag(instance, flagProvider);
    instance.okHttpClient = okHttpClientProvider.get();
  }
}
