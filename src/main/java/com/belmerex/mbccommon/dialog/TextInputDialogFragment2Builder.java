/*
 * Builds TextInputDialogFragment2 instances with their arguments, and later reads those arguments
 * back onto the fragment. The constructor writes the four required keys into one Bundle, and build
 * attaches that Bundle to a new fragment. injectArguments then takes the fragment and copies the
 * keys into its fields and setters.
 */
package com.belmerex.mbccommon.dialog;

import android.os.Bundle;

public final class TextInputDialogFragment2Builder {
  /**
   * build passes this same Bundle to every fragment it creates.
   */
  private final Bundle mArguments;

  /**
   * inject requires all four values. "eventDialogOK" is stored with putSerializable and cast back
   * to the same type there, unchecked.
   */
  public TextInputDialogFragment2Builder(kotlin.Pair<String, String> _eventDialogOk, boolean _modal, String _textContent, String _textTitle)
  {
    mArguments = new Bundle();

    mArguments.putSerializable("eventDialogOK", _eventDialogOk);
    mArguments.putBoolean("modal", _modal);
    mArguments.putString("textContent", _textContent);
    mArguments.putString("textTitle", _textTitle);
  }

  /**
   * Null arguments, or a missing "textTitle", "eventDialogOK", "textContent" or "modal", throw
   * IllegalStateException, possibly after earlier fields are set. "cancelText" and "okText" are
   * optional.
   */
  public static final void injectArguments(TextInputDialogFragment2 obj)
  {
    Bundle args = obj.getArguments();
    if (args == null) {
      throw new IllegalStateException("No arguments set. Have you setup this Fragment with the corresponding FragmentArgs Builder? ");
    }
    if (!args.containsKey("textTitle")) {
      throw new IllegalStateException("required argument textTitle is not set");
    }
    obj.title = args.getString("textTitle");
    // This builder has no setter for cancelText or okText, so those keys are present only if other
    // code adds them to the arguments.
    if ((args != null) && (args.containsKey("cancelText"))) {
      obj.setNegativeText(args.getString("cancelText"));
    }
    if (!args.containsKey("eventDialogOK")) {
      throw new IllegalStateException("required argument eventDialogOK is not set");
    }
    // A stored value that is not a kotlin.Pair throws ClassCastException; the Pair's element types
    // are not checked.
    obj.resultEvent = ((kotlin.Pair<String, String>)args.getSerializable("eventDialogOK"));
    if (!args.containsKey("textContent")) {
      throw new IllegalStateException("required argument textContent is not set");
    }
    obj.content = args.getString("textContent");
    if ((args != null) && (args.containsKey("okText"))) {
      obj.setPositiveText(args.getString("okText"));
    }
    if (!args.containsKey("modal")) {
      throw new IllegalStateException("required argument modal is not set");
    }
    // The flag is inverted: modal true makes the dialog not cancelable, and modal false makes it
    // cancelable.
    obj.setDialogCancelable(!args.getBoolean("modal"));
  }

  public TextInputDialogFragment2 build() {
    TextInputDialogFragment2 fragment = new TextInputDialogFragment2();
    fragment.setArguments(mArguments);
    return fragment;
  }
}
