/*
 * A ViewPager that treats an IllegalArgumentException raised while deciding whether to intercept a
 * touch as "not intercepted"; all other touch handling is left to ViewPager.
 */
package com.belmerex.mbccommon.view

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class HackyViewPager : ViewPager {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        try {
            return super.onInterceptTouchEvent(ev)
        } catch (exception: IllegalArgumentException) {
            // The event goes on to the child instead of crashing the touch dispatch.
            return false
        }

    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
      return super.onTouchEvent(event)
    }

}
