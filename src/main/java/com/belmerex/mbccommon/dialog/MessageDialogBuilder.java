package com.belmerex.mbccommon.dialog;

import android.os.Bundle;

/**
 * Builds a ConfirmDialogFragment whose positive button publishes the positive tag on
 * StringPairState.first and whose negative button publishes the negative tag on
 * StringPairState.second. It writes the argument keys that DialogFragmentBuilder.inject reads.
 */
public final class MessageDialogBuilder {
  private final Bundle mArguments;

  public MessageDialogBuilder(String positiveTag, boolean modal, String content, String title)
  {
    mArguments = new Bundle();

    mArguments.putString("eventDialogOK", positiveTag);
    mArguments.putBoolean("modal", modal);
    mArguments.putString("textContent", content);
    mArguments.putString("textTitle", title);
  }

  public MessageDialogBuilder setNegativeTag(String tag) {
    mArguments.putString("eventDialogCancel", tag);
    return this;
  }

  public ConfirmDialogFragment build() {
    ConfirmDialogFragment fragment = new ConfirmDialogFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }
}
