/*
 * Sets a cameralist CameraDetailFragment's flag and three event fields from four providers fixed
 * at construction. DaggerAppComponent refers to this class by its full name, because the simple
 * name CameraDetailFragment_MembersInjector there means the settings-package injector. It passes
 * the component's cached flag, SettingsState, StringPairState and FlagState providers.
 */
package com.ralvarel.plcbabymoov.cameralist;

import com.belmerex.core.flags.BooleanFieldInjector;
import com.belmerex.mbccommon.event.FlagState;
import com.belmerex.mbccommon.event.SettingsState;
import com.belmerex.mbccommon.event.StringPairState;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class CameraDetailFragment_MembersInjector implements MembersInjector<CameraDetailFragment> {
  private final Provider<Boolean> flagProvider;
  private final Provider<SettingsState> settingsProvider;
  private final Provider<StringPairState> stringPairProvider;
  /**
   * In DaggerAppComponent this is the cached provider around GcmEventFactory, which the GCMService
   * injector also gets, so both see one FlagState.
   */
  private final Provider<FlagState> flagStateProvider;

  public CameraDetailFragment_MembersInjector(
      Provider<Boolean> flagProvider,
      Provider<SettingsState> settingsProvider,
      Provider<StringPairState> stringPairProvider,
      Provider<FlagState> flagStateProvider) {  
    // The asserts check only when assertions are enabled; with them off, a null provider is kept
    // and shows up as a NullPointerException in injectMembers.
    assert flagProvider != null;
    this.flagProvider = flagProvider;  
    assert settingsProvider != null;
    this.settingsProvider = settingsProvider;  
    assert stringPairProvider != null;
    this.stringPairProvider = stringPairProvider;  
    assert flagStateProvider != null;
    this.flagStateProvider = flagStateProvider;
  }

  public static MembersInjector<CameraDetailFragment> create(
      Provider<Boolean> flagProvider,
      Provider<SettingsState> settingsProvider,
      Provider<StringPairState> stringPairProvider,
      Provider<FlagState> flagStateProvider) {    return new CameraDetailFragment_MembersInjector(flagProvider, settingsProvider, stringPairProvider, flagStateProvider);
  }

  /**
   * A null fragment throws before any provider is touched; otherwise the flag helper runs first,
   * then the three direct field writes.
   */
  @Override
  public void injectMembers(CameraDetailFragment instance) {    if (instance == null) {      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // cameraController (inherited from BaseCameraFragment) takes SettingsState, dialogEvent takes
    // StringPairState and gcmEvent takes FlagState.
    BooleanFieldInjector.injectFlag(instance, flagProvider);    instance.cameraController = settingsProvider.get();    instance.dialogEvent = stringPairProvider.get();    instance.gcmEvent = flagStateProvider.get();  
  }
}
