/*
 * Holds seven providers fixed at construction and, on each injectMembers call, reads them in a
 * fixed order into a CameraDetailFragment. The create factory only forwards its arguments to the
 * constructor, so both build the same injector. The inherited fields go through static helpers in
 * BooleanFieldInjector and BaseCameraFragment_MembersInjector, and the fragment's own five fields
 * are assigned directly.
 */
package com.belmerex.mbccommon.settings;

import com.belmerex.core.flags.BooleanFieldInjector;
import com.belmerex.mbccommon.event.BooleanState;
import com.belmerex.mbccommon.event.LabelState;
import com.belmerex.mbccommon.event.ResultState;
import com.belmerex.mbccommon.event.SettingsState;
import com.belmerex.mbccommon.event.StringPairState;

import dagger.MembersInjector;
import javax.inject.Provider;
import okhttp3.OkHttpClient;

/**
 * Fills CameraDetailFragment: the flag and cameraController it inherits, then its own fields.
 */
public final class CameraDetailFragment_MembersInjector implements MembersInjector<CameraDetailFragment> {
  /**
   * Handed whole to BooleanFieldInjector rather than read here, so this class never calls get on
   * it itself.
   */
  private final Provider<Boolean> flagProvider;
  private final Provider<SettingsState> cameraControllerProvider;
  private final Provider<OkHttpClient> okHttpClientProvider;
  private final Provider<StringPairState> dialogEventProvider;
  private final Provider<ResultState> passwordEventProvider;
  private final Provider<BooleanState> audioEventProvider;
  private final Provider<LabelState> newPasswordEventProvider;

  /**
   * Each assert runs only when Java assertions are enabled; with them off a null provider is
   * stored and throws NullPointerException at the first injectMembers.
   */
  public CameraDetailFragment_MembersInjector(Provider<Boolean> flagProvider, Provider<SettingsState> cameraControllerProvider, Provider<OkHttpClient> okHttpClientProvider, Provider<StringPairState> dialogEventProvider, Provider<ResultState> passwordEventProvider, Provider<BooleanState> audioEventProvider, Provider<LabelState> newPasswordEventProvider) {
    assert flagProvider != null;
    this.flagProvider = flagProvider;
    assert cameraControllerProvider != null;
    this.cameraControllerProvider = cameraControllerProvider;
    assert okHttpClientProvider != null;
    this.okHttpClientProvider = okHttpClientProvider;
    assert dialogEventProvider != null;
    this.dialogEventProvider = dialogEventProvider;
    assert passwordEventProvider != null;
    this.passwordEventProvider = passwordEventProvider;
    assert audioEventProvider != null;
    this.audioEventProvider = audioEventProvider;
    assert newPasswordEventProvider != null;
    this.newPasswordEventProvider = newPasswordEventProvider;
  }

  public static MembersInjector<CameraDetailFragment> create(Provider<Boolean> flagProvider, Provider<SettingsState> cameraControllerProvider, Provider<OkHttpClient> okHttpClientProvider, Provider<StringPairState> dialogEventProvider, Provider<ResultState> passwordEventProvider, Provider<BooleanState> audioEventProvider, Provider<LabelState> newPasswordEventProvider) {
    return new CameraDetailFragment_MembersInjector(flagProvider, cameraControllerProvider, okHttpClientProvider, dialogEventProvider, passwordEventProvider, audioEventProvider, newPasswordEventProvider);
  }

  @Override
  public void injectMembers(CameraDetailFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Inherited fields are set before the fragment's own, so if one of these helpers throws, the
    // five own fields below are left unset.
    BooleanFieldInjector.injectFlag(instance, flagProvider);
    BaseCameraFragment_MembersInjector.injectCameraController(instance, cameraControllerProvider);
    // Every call asks each provider again, so whether two fragments share an OkHttpClient or event
    // object depends on how the providers were built.
    instance.okHttpClient = okHttpClientProvider.get();
    instance.dialogEvent = dialogEventProvider.get();
    instance.passwordEvent = passwordEventProvider.get();
    instance.audioEvent = audioEventProvider.get();
    instance.newPasswordEvent = newPasswordEventProvider.get();
  }
}
