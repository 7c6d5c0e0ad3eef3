/*
 * Wraps one SettingsState provider and sets CameraControlView.gestureEvent from it each time
 * injectMembers is called; create only forwards to the constructor.
 */
package com.belmerex.mbccommon.view;

import com.belmerex.mbccommon.event.SettingsState;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Fills CameraControlView.gestureEvent, the drag gestures that fold and unfold the arc.
 */
public final class CameraControlView_MembersInjector implements MembersInjector<CameraControlView> {
  private final Provider<SettingsState> gestureEventProvider;

  /**
   * The assert runs only with assertions enabled; otherwise a null provider is kept and throws
   * when injectMembers reads it.
   */
  public CameraControlView_MembersInjector(Provider<SettingsState> gestureEventProvider) {
    assert gestureEventProvider != null;
    this.gestureEventProvider = gestureEventProvider;
  }

  public static MembersInjector<CameraControlView> create(Provider<SettingsState> gestureEventProvider) {
    return new CameraControlView_MembersInjector(gestureEventProvider);
  }

  @Override
  public void injectMembers(CameraControlView instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The null check above runs first, so get is never called for a view that could not store the
    // value.
    instance.gestureEvent = gestureEventProvider.get();
  }
}
