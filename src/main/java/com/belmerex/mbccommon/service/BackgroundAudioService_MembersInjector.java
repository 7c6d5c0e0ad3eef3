/*
 * Dagger members injector for BackgroundAudioService: the provider passed to create is held, and
 * injectMembers asks it once per call after checking the service for null.
 */
package com.belmerex.mbccommon.service;

import com.belmerex.mbccommon.event.BooleanState;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Fills BackgroundAudioService.backgroundEvent, on which the service tells whether it plays.
 */
public final class BackgroundAudioService_MembersInjector implements MembersInjector<BackgroundAudioService> {
  private final Provider<BooleanState> backgroundEventProvider;

  public BackgroundAudioService_MembersInjector(Provider<BooleanState> backgroundEventProvider) {
    // Checked only with assertions enabled; without them a null provider surfaces as a
    // NullPointerException inside injectMembers.
    assert backgroundEventProvider != null;
    this.backgroundEventProvider = backgroundEventProvider;
  }

  public static MembersInjector<BackgroundAudioService> create(Provider<BooleanState> backgroundEventProvider) {
    return new BackgroundAudioService_MembersInjector(backgroundEventProvider);
  }

  @Override
  public void injectMembers(BackgroundAudioService instance) {
    if (instance == null) {
      // Thrown before the provider is asked, so a null service never takes a value from it.
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.backgroundEvent = backgroundEventProvider.get();
  }
}
