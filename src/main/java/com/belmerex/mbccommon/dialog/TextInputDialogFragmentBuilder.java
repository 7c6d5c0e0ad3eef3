/*
 * Builds a TextInputDialogFragment from four required arguments. One of them, eventDialogOK, is a
 * kotlin Pair of Integer and String stored through putSerializable. build() attaches the Bundle,
 * and injectArguments restores each value onto the fragment. A missing required key raises
 * IllegalStateException, while cancelText and okText are applied only when present.
 */
package com.belmerex.mbccommon.dialog;

import android.os.Bundle;

public final class TextInputDialogFragmentBuilder {
  private final Bundle mArguments;

  public TextInputDialogFragmentBuilder(kotlin.Pair<Integer, String> _eventDialogOk, boolean _modal, String _textContent, String _textTitle)
  {
    mArguments = new Bundle();

    mArguments.putSerializable("eventDialogOK", _eventDialogOk);
    mArguments.putBoolean("modal", _modal);
    mArguments.putString("textContent", _textContent);
    mArguments.putString("textTitle", _textTitle);
  }

  public static final void injectArguments(TextInputDialogFragment obj)
  {
    Bundle args = obj.getArguments();
    if (args == null) {
      throw new IllegalStateException("No arguments set. Have you setup this Fragment with the corresponding FragmentArgs Builder? ");
    }
    if (!args.containsKey("textTitle")) {
      throw new IllegalStateException("required argument textTitle is not set");
    }
    // textTitle is assigned before eventDialogOK is checked, so a failure on a later required key
    // leaves the earlier fields already set.
    obj.textTitle = args.getString("textTitle");
    if ((args != null) && (args.containsKey("cancelText"))) {
      obj.setNegativeText(args.getString("cancelText"));
    }
    if (!args.containsKey("eventDialogOK")) {
      throw new IllegalStateException("required argument eventDialogOK is not set");
    }
    // The cast is unchecked: only the Pair class is verified at runtime, so a Pair with other
    // element types passes here and fails later where its parts are read.
    obj.eventDialogOK = ((kotlin.Pair<Integer, String>)args.getSerializable("eventDialogOK"));
    if (!args.containsKey("textContent")) {
      throw new IllegalStateException("required argument textContent is not set");
    }
    obj.textContent = args.getString("textContent");
    if ((args != null) && (args.containsKey("okText"))) {
      obj.setPositiveText(args.getString("okText"));
    }
    if (!args.containsKey("modal")) {
      throw new IllegalStateException("required argument modal is not set");
    }
    // modal=true gives setDialogCancelable(false), and modal=false gives
    // setDialogCancelable(true).
    obj.setDialogCancelable(!args.getBoolean("modal"));
  }

  public TextInputDialogFragment build() {
    TextInputDialogFragment fragment = new TextInputDialogFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }
}
