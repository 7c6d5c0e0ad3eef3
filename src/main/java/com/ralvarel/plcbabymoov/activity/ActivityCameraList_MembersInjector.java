package com.ralvarel.plcbabymoov.activity;

import com.belmerex.core.activity.BooleanMembersInjector;
import com.belmerex.mbccommon.event.IntState;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Injects ActivityCameraList: the flag goes through BooleanMembersInjector, then the class's own
 * event field is set.
 */
public final class ActivityCameraList_MembersInjector implements MembersInjector<ActivityCameraList> {
  private final Provider<Boolean> flagProvider;
  private final Provider<IntState> intStateProvider;

  public ActivityCameraList_MembersInjector(
      Provider<Boolean> flagProvider,
      Provider<IntState> intStateProvider) {  
    // These checks apply only with assertions enabled. With assertions off, a null provider
    // surfaces at inject time instead.
    assert flagProvider != null;
    this.flagProvider = flagProvider;  
    assert intStateProvider != null;
    this.intStateProvider = intStateProvider;
  }

  public static MembersInjector<ActivityCameraList> create(
      Provider<Boolean> flagProvider,
      Provider<IntState> intStateProvider) {    return new ActivityCameraList_MembersInjector(flagProvider, intStateProvider);
  }

  @Override
  public void injectMembers(ActivityCameraList instance) {    if (instance == null) {      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The flag is handed over as a provider, not a value, so the helper decides when it is read.
    // event is read here, once per call.
    BooleanMembersInjector.injectFlag(instance, flagProvider);    instance.event = intStateProvider.get();  
  }
}
