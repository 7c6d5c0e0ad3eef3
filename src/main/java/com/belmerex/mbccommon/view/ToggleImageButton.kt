/*
 * An ImageButton that acts as a Checkable. Its checked state is stored as the view's selected
 * state, so state_selected drawables show it. Every click flips the state before the normal click
 * handling runs.
 */
package com.belmerex.mbccommon.view

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import android.widget.ImageButton

/**
 * Button that switches pressed state on click
 */
class ToggleImageButton : ImageButton, Checkable {
    var onCheckedChangeListener: OnCheckedChangeListener? = null

    constructor(context: Context) : super(context) {
        isSelected = false
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        isSelected = false
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        isSelected = false
    }

    override fun isChecked(): Boolean {
        return isSelected
    }

    /**
     * The listener is called on every call, even when the value does not change.
     */
    override fun setChecked(checked: Boolean) {
        isSelected = checked
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener!!.onCheckedChanged(this, checked)
        }
    }

    override fun toggle() {
        val checked = isChecked
        setChecked(!checked)
    }

    /**
     * Toggling first means click listeners run by super already see the new state.
     */
    override fun performClick(): Boolean {
        toggle()
        return super.performClick()
    }

    interface OnCheckedChangeListener {
        fun onCheckedChanged(view: ToggleImageButton, check: Boolean)
    }

    companion object {
        private val logTag = ToggleImageButton::class.java.simpleName
    }
}
