/*
 * Takes no Boolean flag, unlike the other injectors in this package: the first of its six
 * providers feeds the inherited field through BasePreferenceFragment_MembersInjector, and the
 * other five are read straight into SettingsFragment's fields. It keeps only final provider
 * fields, so one injector can fill many fragments, reading every provider afresh on each call.
 */
package com.belmerex.mbccommon.settings;

import com.belmerex.mbccommon.event.ActionState;
import com.belmerex.mbccommon.event.CounterState;
import com.belmerex.mbccommon.event.LabelState;
import com.belmerex.mbccommon.event.ResultState;
import com.belmerex.mbccommon.event.StringPairState;
import okhttp3.OkHttpClient;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Sets the inherited dialogCancelled, then the dialog and camera events and the HTTP client of
 * SettingsFragment. A null instance throws NullPointerException before any provider is asked.
 */
public final class SettingsFragment_MembersInjector implements MembersInjector<SettingsFragment> {
  /**
   * Passed whole to BasePreferenceFragment_MembersInjector; this class never calls get on it
   * itself.
   */
  private final Provider<CounterState> dialogCancelledProvider;
  private final Provider<ActionState> cameraEventProvider;
  private final Provider<ResultState> editTextDialogEventProvider;
  private final Provider<LabelState> changePasswordEventProvider;
  private final Provider<StringPairState> dialogEventProvider;
  /**
   * Read last, after the four event fields, on every injectMembers call.
   */
  private final Provider<OkHttpClient> okhttpClientProvider;

  /**
   * With assertions disabled these checks do not run, so a null provider is accepted here and
   * throws only when injectMembers calls get on it.
   */
  public SettingsFragment_MembersInjector(Provider<CounterState> dialogCancelledProvider, Provider<ActionState> cameraEventProvider, Provider<ResultState> editTextDialogEventProvider, Provider<LabelState> changePasswordEventProvider, Provider<StringPairState> dialogEventProvider, Provider<OkHttpClient> okhttpClientProvider) {  
    assert dialogCancelledProvider != null;
    this.dialogCancelledProvider = dialogCancelledProvider;
    assert cameraEventProvider != null;
    this.cameraEventProvider = cameraEventProvider;
    assert editTextDialogEventProvider != null;
    this.editTextDialogEventProvider = editTextDialogEventProvider;
    assert changePasswordEventProvider != null;
    this.changePasswordEventProvider = changePasswordEventProvider;
    assert dialogEventProvider != null;
    this.dialogEventProvider = dialogEventProvider;
    assert okhttpClientProvider != null;
    this.okhttpClientProvider = okhttpClientProvider;
  }

  public static MembersInjector<SettingsFragment> create(Provider<CounterState> dialogCancelledProvider, Provider<ActionState> cameraEventProvider, Provider<ResultState> editTextDialogEventProvider, Provider<LabelState> changePasswordEventProvider, Provider<StringPairState> dialogEventProvider, Provider<OkHttpClient> okhttpClientProvider) {  
    return new SettingsFragment_MembersInjector(dialogCancelledProvider, cameraEventProvider, editTextDialogEventProvider, changePasswordEventProvider, dialogEventProvider, okhttpClientProvider);
  }

  @Override
  public void injectMembers(SettingsFragment instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The inherited dialogCancelled is set before the subclass fields; if that helper throws, none
    // of the five assignments below happen.
    BasePreferenceFragment_MembersInjector.injectDialogCancelled(instance, dialogCancelledProvider);
    instance.cameraEvent = cameraEventProvider.get();
    instance.editTextDialogEvent = editTextDialogEventProvider.get();
    instance.changePasswordEvent = changePasswordEventProvider.get();
    instance.dialogEvent = dialogEventProvider.get();
    // Each call gets a client from the provider again; whether fragments share one OkHttpClient is
    // up to that provider's binding.
    instance.okhttpClient = okhttpClientProvider.get();
  }
}
