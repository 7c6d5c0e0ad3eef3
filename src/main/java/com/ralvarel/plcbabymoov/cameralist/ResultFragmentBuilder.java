package com.ralvarel.plcbabymoov.cameralist;

import android.os.Bundle;

/**
 * Builder for {@link com.ralvarel.plcbabymoov.cameralist.ResultFragment} instances.
 */
public final class ResultFragmentBuilder {
  private final Bundle arguments = new Bundle();
  
  public ResultFragmentBuilder(int page) {
    // The key must stay "page", because injectArguments reads back the same key. For example, page
    // 3 is stored here and later written to layoutId as 3.
    arguments.putInt("page", page);
  }
  
  public static ResultFragment newInstance(int page) {
    return new ResultFragmentBuilder(page).build();
  }
  
  public static final void injectArguments(ResultFragment fragment) {
    Bundle args = fragment.getArguments();
    if (args == null) {
      throw new IllegalStateException("No arguments set. Have you setup this Fragment with the corresponding FragmentArgs Builder? ");
    }
    
    // This check is needed because getInt returns 0 for a missing key, which could not be told
    // apart from a real page 0.
    if (!args.containsKey("page")) {
      throw new IllegalStateException("required argument page is not set");
    }
    fragment.layoutId = args.getInt("page");
  }
  
  public ResultFragment build() {
    ResultFragment fragment = new ResultFragment();
    fragment.setArguments(arguments);
    return fragment;
  }
}
