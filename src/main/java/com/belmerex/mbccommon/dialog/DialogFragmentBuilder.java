/*
 * Builds a ConfirmDialogFragment by collecting its arguments in a Bundle that build() attaches to
 * a new fragment. injectArguments later reads that Bundle back into the fragment's fields and
 * setters. The constructor stores the four required keys, the setters add optional keys and return
 * this for chaining, and newInstance builds directly from the required values. At injection, a
 * missing required key raises IllegalStateException, while an optional key is applied only when
 * present.
 */
package com.belmerex.mbccommon.dialog;

import android.os.Bundle;

public final class DialogFragmentBuilder {
  private final Bundle mArguments;

  public DialogFragmentBuilder(String _eventDialogOk, boolean _modal, String _textContent, String _textTitle)
  {
    mArguments = new Bundle();

    mArguments.putString("eventDialogOK", _eventDialogOk);
    mArguments.putBoolean("modal", _modal);
    mArguments.putString("textContent", _textContent);
    mArguments.putString("textTitle", _textTitle);
  }

  public static ConfirmDialogFragment newInstance(String eventDialogOk, boolean modal, String textContent, String textTitle) {
    return new DialogFragmentBuilder(eventDialogOk, modal, textContent, textTitle).build();
  }

  public DialogFragmentBuilder setEventDialogCancel(String value) {
    mArguments.putString("eventDialogCancel", value);
    return this;
  }

  public DialogFragmentBuilder setShowCancel(boolean value) {
    mArguments.putBoolean("showCancel", value);
    return this;
  }

  /**
   * Maps keys onto the fragment: textTitle goes to title, eventDialogOK to okText, textContent to
   * setMessage, and eventDialogCancel to setPayload.
   */
  public static final void injectArguments(ConfirmDialogFragment obj) {
    Bundle args = obj.getArguments();
    // A fragment created without build() has no Bundle and fails here, before any field is set.
    if (args == null) {
      throw new IllegalStateException("No arguments set. Have you setup this Fragment with the corresponding FragmentArgs Builder? ");
    }
    if (!args.containsKey("textTitle")) {
      throw new IllegalStateException("required argument textTitle is not set");
    }
    obj.title = args.getString("textTitle");
    if ((args != null) && (args.containsKey("cancelText"))) {
      obj.setNegativeText(args.getString("cancelText"));
    }
    if ((args != null) && (args.containsKey("showCancel"))) {
      obj.setShowNegative(args.getBoolean("showCancel"));
    }
    // Required checks are interleaved with assignments, so a missing eventDialogOK throws after
    // title and any optional values have already been applied.
    if (!args.containsKey("eventDialogOK")) {
      throw new IllegalStateException("required argument eventDialogOK is not set");
    }
    obj.okText = args.getString("eventDialogOK");
    if (!args.containsKey("textContent")) {
      throw new IllegalStateException("required argument textContent is not set");
    }
    obj.setMessage(args.getString("textContent"));
    if ((args != null) && (args.containsKey("eventDialogCancel"))) {
      obj.setPayload(args.getString("eventDialogCancel"));
    }
    if ((args != null) && (args.containsKey("okText"))) {
      obj.setPositiveText(args.getString("okText"));
    }
    if (!args.containsKey("modal")) {
      throw new IllegalStateException("required argument modal is not set");
    }
    // modal is inverted: modal=true calls setDialogCancelable(false), and modal=false calls
    // setDialogCancelable(true).
    obj.setDialogCancelable(!args.getBoolean("modal"));
  }

  public ConfirmDialogFragment build() {
    ConfirmDialogFragment fragment = new ConfirmDialogFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }
}
