/*
 * Dagger members injector for BaseCameraFragment: it holds a Boolean provider and a SettingsState
 * provider, and each injectMembers call hands the flag provider to BooleanFieldInjector before
 * setting cameraController from the other provider.
 */
package com.belmerex.mbccommon.settings;

import com.belmerex.core.flags.BooleanFieldInjector;
import com.belmerex.mbccommon.event.SettingsState;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Fills BaseCameraFragment's flag and cameraController. dp2pClient has no binding in the graph:
 * each camera fragment takes its client from ClientRegistry.
 */
public final class BaseCameraFragment_MembersInjector implements MembersInjector<BaseCameraFragment> {
  private final Provider<Boolean> flagProvider;
  private final Provider<SettingsState> cameraControllerProvider;

  public BaseCameraFragment_MembersInjector(Provider<Boolean> flagProvider, Provider<SettingsState> cameraControllerProvider) {
    // Both asserts run only with assertions enabled; a null provider otherwise fails later, at
    // injection.
    assert flagProvider != null;
    this.flagProvider = flagProvider;
    assert cameraControllerProvider != null;
    this.cameraControllerProvider = cameraControllerProvider;
  }

  public static MembersInjector<BaseCameraFragment> create(Provider<Boolean> flagProvider, Provider<SettingsState> cameraControllerProvider) {
    return new BaseCameraFragment_MembersInjector(flagProvider, cameraControllerProvider);
  }

  @Override
  public void injectMembers(BaseCameraFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // BooleanFieldInjector gets the provider itself, not a value, so whether and when the flag
    // provider is asked is decided there.
    BooleanFieldInjector.injectFlag(instance, flagProvider);
    instance.cameraController = cameraControllerProvider.get();
  }

  /**
   * Static form for subclass injectors; unlike injectMembers, it neither checks instance for null
   * nor touches the flag.
   */
  public static void injectCameraController(BaseCameraFragment instance, Provider<SettingsState> cameraControllerProvider) {
    instance.cameraController = cameraControllerProvider.get();
  }
}
