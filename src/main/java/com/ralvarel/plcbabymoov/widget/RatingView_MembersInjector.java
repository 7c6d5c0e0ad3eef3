package com.ralvarel.plcbabymoov.widget;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Injects RatingView: the shared isTablet flag becomes its compact mode, which onAttachedToWindow
 * reads to pick the wide or compact padding.
 */
public final class RatingView_MembersInjector implements MembersInjector<RatingView> {
  private final Provider<Boolean> flagProvider;

  public RatingView_MembersInjector(Provider<Boolean> flagProvider) {
    assert flagProvider != null;
    this.flagProvider = flagProvider;
  }

  public static MembersInjector<RatingView> create(Provider<Boolean> flagProvider) {
    return new RatingView_MembersInjector(flagProvider);
  }

  @Override
  public void injectMembers(RatingView instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.setCompact(flagProvider.get());
  }

  public static void injectCompact(RatingView instance, Provider<Boolean> flagProvider) {
    instance.setCompact(flagProvider.get());
  }
}
