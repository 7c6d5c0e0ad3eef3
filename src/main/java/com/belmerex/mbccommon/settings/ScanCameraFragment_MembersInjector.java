/*
 * Stores five providers and, per injectMembers call, hands the flag provider to
 * BooleanFieldInjector and then reads the other four into ScanCameraFragment's own fields. The
 * injector keeps only final provider fields, so one object can fill any number of fragments.
 */
package com.belmerex.mbccommon.settings;

import com.belmerex.core.flags.BooleanFieldInjector;
import com.belmerex.mbccommon.event.CounterState;
import com.belmerex.mbccommon.event.LabelState;
import com.belmerex.mbccommon.event.ResultState;
import com.belmerex.mbccommon.event.TitleState;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Sets the inherited flag and the dialog events of ScanCameraFragment. A null instance throws
 * NullPointerException before any provider is asked.
 */
public final class ScanCameraFragment_MembersInjector implements MembersInjector<ScanCameraFragment> {
  private final Provider<Boolean> flagProvider;
  /**
   * The event fields and their types differ, e.g. dismissEvent is a CounterState and
   * manualAddEvent a TitleState; changing a fragment field's type means changing the matching
   * provider type here too.
   */
  private final Provider<CounterState> dismissEventProvider;
  private final Provider<TitleState> manualAddEventProvider;
  private final Provider<ResultState> editTextEventProvider;
  private final Provider<LabelState> changePasswordEventProvider;

  /**
   * Assertions guard nulls only when enabled; with them off the constructor accepts a null
   * provider and the failure moves to injectMembers.
   */
  public ScanCameraFragment_MembersInjector(Provider<Boolean> flagProvider, Provider<CounterState> dismissEventProvider, Provider<TitleState> manualAddEventProvider, Provider<ResultState> editTextEventProvider, Provider<LabelState> changePasswordEventProvider) {  
    assert flagProvider != null;
    this.flagProvider = flagProvider;
    assert dismissEventProvider != null;
    this.dismissEventProvider = dismissEventProvider;
    assert manualAddEventProvider != null;
    this.manualAddEventProvider = manualAddEventProvider;
    assert editTextEventProvider != null;
    this.editTextEventProvider = editTextEventProvider;
    assert changePasswordEventProvider != null;
    this.changePasswordEventProvider = changePasswordEventProvider;
  }

  public static MembersInjector<ScanCameraFragment> create(Provider<Boolean> flagProvider, Provider<CounterState> dismissEventProvider, Provider<TitleState> manualAddEventProvider, Provider<ResultState> editTextEventProvider, Provider<LabelState> changePasswordEventProvider) {  
    return new ScanCameraFragment_MembersInjector(flagProvider, dismissEventProvider, manualAddEventProvider, editTextEventProvider, changePasswordEventProvider);
  }

  @Override
  public void injectMembers(ScanCameraFragment instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The flag is set first; the four get calls then run in field order, so an exception from one
    // provider leaves the later fields unset.
    BooleanFieldInjector.injectFlag(instance, flagProvider);
    instance.dismissEvent = dismissEventProvider.get();
    instance.manualAddEvent = manualAddEventProvider.get();
    instance.editTextEvent = editTextEventProvider.get();
    instance.changePasswordEvent = changePasswordEventProvider.get();
  }
}
