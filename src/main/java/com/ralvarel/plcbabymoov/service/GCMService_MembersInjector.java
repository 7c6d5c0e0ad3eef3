/*
 * Keeps one Provider of FlagState and, each time injectMembers runs, asks it for a value and
 * writes that value straight into the given GCMService. The static create method only wraps the
 * constructor.
 */
package com.ralvarel.plcbabymoov.service;

import com.belmerex.mbccommon.event.FlagState;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Fills GCMService.gcmEvent, the share-answer flag that "share_access" messages publish on.
 */
public final class GCMService_MembersInjector implements MembersInjector<GCMService> {
  /**
   * Asked again on every injectMembers call. Whether each service gets its own FlagState or a
   * shared one depends on this provider.
   */
  private final Provider<FlagState> gcmEventProvider;

  public GCMService_MembersInjector(Provider<FlagState> gcmEventProvider) {
    // The assert runs only when JVM assertions are on. Otherwise a null provider is stored here
    // and fails later, with a NullPointerException inside injectMembers.
    assert gcmEventProvider != null;
    this.gcmEventProvider = gcmEventProvider;
  }

  public static MembersInjector<GCMService> create(Provider<FlagState> gcmEventProvider) {
    return new GCMService_MembersInjector(gcmEventProvider);
  }

  @Override
  public void injectMembers(GCMService instance) {
    // A null target is rejected before the provider is asked, so no FlagState is produced for
    // nothing.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // This is a direct field write, so gcmEvent must not be private in GCMService.
    instance.gcmEvent = gcmEventProvider.get();
  }
}
