/*
 * Keeps three providers and copies their values into a FirmwareCheckFragment each time
 * injectMembers runs, the flag through BooleanFieldInjector and the other two by direct
 * assignment; create is only a static route to the constructor.
 */
package com.belmerex.mbccommon.settings;

import com.belmerex.core.flags.BooleanFieldInjector;
import com.belmerex.mbccommon.event.StringPairState;
import okhttp3.OkHttpClient;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Sets the inherited flag, the HTTP client and the dialog event of FirmwareCheckFragment. A null
 * instance throws NullPointerException before any provider is asked.
 */
public final class FirmwareCheckFragment_MembersInjector implements MembersInjector<FirmwareCheckFragment> {
  private final Provider<Boolean> flagProvider;
  private final Provider<OkHttpClient> okHttpClientProvider;
  private final Provider<StringPairState> dialogEventProvider;

  /**
   * The asserts take effect only with assertions enabled; otherwise a null provider surfaces as
   * NullPointerException on the first inject.
   */
  public FirmwareCheckFragment_MembersInjector(Provider<Boolean> flagProvider, Provider<OkHttpClient> okHttpClientProvider, Provider<StringPairState> dialogEventProvider) {  
    assert flagProvider != null;
    this.flagProvider = flagProvider;
    assert okHttpClientProvider != null;
    this.okHttpClientProvider = okHttpClientProvider;
    assert dialogEventProvider != null;
    this.dialogEventProvider = dialogEventProvider;
  }

  public static MembersInjector<FirmwareCheckFragment> create(Provider<Boolean> flagProvider, Provider<OkHttpClient> okHttpClientProvider, Provider<StringPairState> dialogEventProvider) {  
    return new FirmwareCheckFragment_MembersInjector(flagProvider, okHttpClientProvider, dialogEventProvider);
  }

  @Override
  public void injectMembers(FirmwareCheckFragment instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The flag is passed as a provider, so BooleanFieldInjector decides when it is read; the HTTP
    // client and dialog event are read here, once per call, in that order.
    BooleanFieldInjector.injectFlag(instance, flagProvider);
    instance.okHttpClient = okHttpClientProvider.get();
    instance.dialogEvent = dialogEventProvider.get();
  }
}
