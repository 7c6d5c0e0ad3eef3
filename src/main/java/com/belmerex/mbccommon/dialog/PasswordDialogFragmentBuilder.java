/*
 * Builds a PasswordDialogFragment whose only argument, oldPassword, is optional. build() attaches
 * the Bundle, and injectArguments later hands the value to setPassword.
 */
package com.belmerex.mbccommon.dialog;

import android.os.Bundle;

public final class PasswordDialogFragmentBuilder {
  private final Bundle mArguments;

  public PasswordDialogFragmentBuilder() {
    mArguments = new Bundle();
  }

  public PasswordDialogFragmentBuilder setOldPassword(String value) {
    mArguments.putString("oldPassword", value);
    return this;
  }

  public static final void injectArguments(PasswordDialogFragment obj) {
    // Unlike the other builders' injectors, a missing Bundle or key is not an error here;
    // setPassword is simply not called.
    Bundle args = obj.getArguments();
    if ((args != null) && (args.containsKey("oldPassword"))) {
      obj.setPassword(args.getString("oldPassword"));
    }
  }

  public PasswordDialogFragment build() {
    PasswordDialogFragment fragment = new PasswordDialogFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }
}
