/*
 * Keeps a flag provider and an OkHttpClient provider and, on each injectMembers call, hands the
 * first to BooleanFieldInjector and reads the second into ShareFragment.okhttp.
 */
package com.belmerex.mbccommon.settings;

import com.belmerex.core.flags.BooleanFieldInjector;
import okhttp3.OkHttpClient;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Sets the inherited flag and the HTTP client of ShareFragment. A null instance throws
 * NullPointerException before any provider is asked.
 */
public final class ShareFragment_MembersInjector implements MembersInjector<ShareFragment> {
  private final Provider<Boolean> flagProvider;
  private final Provider<OkHttpClient> okhttpProvider;

  /**
   * Null checks here hold only when assertions are enabled; otherwise a null provider fails at the
   * first inject.
   */
  public ShareFragment_MembersInjector(Provider<Boolean> flagProvider, Provider<OkHttpClient> okhttpProvider) {  
    assert flagProvider != null;
    this.flagProvider = flagProvider;
    assert okhttpProvider != null;
    this.okhttpProvider = okhttpProvider;
  }

  public static MembersInjector<ShareFragment> create(Provider<Boolean> flagProvider, Provider<OkHttpClient> okhttpProvider) {  
    return new ShareFragment_MembersInjector(flagProvider, okhttpProvider);
  }

  @Override
  public void injectMembers(ShareFragment instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    BooleanFieldInjector.injectFlag(instance, flagProvider);
    // Read after the flag, so a throw from the flag helper leaves okhttp unset.
    instance.okhttp = okhttpProvider.get();
  }
}
