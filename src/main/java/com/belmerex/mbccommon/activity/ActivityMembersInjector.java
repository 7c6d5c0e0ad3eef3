/*
 * Injects an MbcActivity with three values from separate providers. The inherited landscape flag
 * is set through BooleanMembersInjector.injectFlag, so BaseActivity's field is filled by the same
 * code as when a plain BaseActivity is injected. The helper and settings fields then take their
 * own providers' results, with each provider asked once per call.
 */
package com.belmerex.mbccommon.activity;

import com.belmerex.core.activity.BooleanMembersInjector;
import com.belmerex.mbccommon.event.ActionState;
import com.belmerex.mbccommon.event.SettingsState;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Fills MbcActivity's fields: first the landscape flag it inherits from BaseActivity, then helper
 * and settings. Each provider is asked once per injection.
 */
public final class ActivityMembersInjector implements MembersInjector<MbcActivity> {
  private final Provider<Boolean> flagProvider;
  private final Provider<SettingsState> helperProvider;
  private final Provider<ActionState> settingsProvider;

  /**
   * These asserts only run with assertions enabled; otherwise a null provider surfaces as a
   * NullPointerException during the first injectMembers call.
   */
  public ActivityMembersInjector(Provider<Boolean> flagProvider, Provider<SettingsState> helperProvider, Provider<ActionState> settingsProvider) {  
    assert flagProvider != null;
    this.flagProvider = flagProvider;
    assert helperProvider != null;
    this.helperProvider = helperProvider;
    assert settingsProvider != null;
    this.settingsProvider = settingsProvider;
  }

  public static MembersInjector<MbcActivity> create(Provider<Boolean> flagProvider, Provider<SettingsState> helperProvider, Provider<ActionState> settingsProvider) {  
    return new ActivityMembersInjector(flagProvider, helperProvider, settingsProvider);
  }

  @Override
  public void injectMembers(MbcActivity instance) {  
    // The null check comes before any provider is asked, so a null target leaves every provider
    // uncalled.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    BooleanMembersInjector.injectFlag(instance, flagProvider);
    instance.helper = helperProvider.get();
    instance.settings = settingsProvider.get();
  }
}
