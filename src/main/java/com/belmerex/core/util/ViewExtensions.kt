package com.belmerex.core.util

import android.content.Context
import android.support.design.widget.NavigationView
import android.util.TypedValue
import android.view.View
import android.widget.EditText

/**
 * Convenience methods used to translate the dimension in the unit specified, into pixels.
 *
 * @param size The dimension as an integer
 * @param unit The unit that should be used for the conversion
 */
fun View.dip(size: Int, unit: Int = TypedValue.COMPLEX_UNIT_DIP): Float {
    // The unit defaults to dips, so view.dip(16) on a density 2.0 screen gives 32.0 pixels.
    return dip(size.toFloat(), unit)
}

/**
 * Convenience methods used to translate the dimension in the unit specified, into pixels.
 *
 * @param size The dimension as a floating point number
 * @param unit The unit that should be used for the conversion
 */
fun View.dip(size: Float, unit: Int): Float {
    return context.dip(size, unit)
}

/**
 * Convenience methods used to translate the dimension in the unit specified, into pixels.
 *
 * @param size The dimension as a floating point number
 * @param unit The unit that should be used for the conversion
 */
fun Context.dip(size: Float, unit: Int): Float {
    // unit is a TypedValue.COMPLEX_UNIT_* constant. The result is an unrounded float, so
    // whole-pixel sizes need rounding by the caller.
    return TypedValue.applyDimension(unit, size, resources.displayMetrics)
}

fun NavigationView.selectMenuItem(itemId: Int) {
    // Flags 0 means the item's action is performed as if tapped, not merely marked as checked.
    menu.performIdentifierAction(itemId, 0)
}

fun EditText.getTextString(): String {
    // Never returns null: missing text becomes the empty string.
    return text?.toString() ?: ""
}
