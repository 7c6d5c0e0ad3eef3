/*
 * Dagger members injector for DP2PClient: create wraps a PlayerState provider, and injectMembers
 * rejects a null client before copying one provider value into it.
 */
package com.belmerex.mbccommon.p2p;

import com.belmerex.mbccommon.event.PlayerState;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Sets DP2PClient.dp2pEvent from dp2pEventProvider.
 */
public final class DP2PClient_MembersInjector implements MembersInjector<DP2PClient> {
  private final Provider<PlayerState> dp2pEventProvider;

  public DP2PClient_MembersInjector(Provider<PlayerState> dp2pEventProvider) {  
    assert dp2pEventProvider != null;
    this.dp2pEventProvider = dp2pEventProvider;
  }

  public static MembersInjector<DP2PClient> create(Provider<PlayerState> dp2pEventProvider) {  
    return new DP2PClient_MembersInjector(dp2pEventProvider);
  }

  @Override
  public void injectMembers(DP2PClient instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each call asks the provider again, so injecting the same client twice may replace its
    // dp2pEvent.
    instance.dp2pEvent = dp2pEventProvider.get();
  }
}
