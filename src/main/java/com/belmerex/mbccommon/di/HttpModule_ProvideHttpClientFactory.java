package com.belmerex.mbccommon.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import okhttp3.OkHttpClient;

public final class HttpModule_ProvideHttpClientFactory implements Factory<OkHttpClient> {
  private final HttpModule module;

  public HttpModule_ProvideHttpClientFactory(HttpModule module) {  
    assert module != null;
    this.module = module;
  }

  /**
   * Calls createHttpClient on every get and keeps no instance here. A null result throws
   * NullPointerException rather than being injected.
   */
  @Override
  public OkHttpClient get() {    return Preconditions.checkNotNull(
        module.createHttpClient(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OkHttpClient> create(HttpModule module) {    return new HttpModule_ProvideHttpClientFactory(module);
  }
}
