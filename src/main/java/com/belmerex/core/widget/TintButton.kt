/*
 * A Button that wraps every background in a one-layer LayerDrawable which reacts to drawable
 * state. When enabled and pressed, it tints with a light-gray lighting filter. When disabled, it
 * lowers opacity to 100 of 255. Otherwise it draws the background unchanged at full opacity.
 */
package com.belmerex.core.widget

import android.content.Context
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LightingColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.widget.Button

class TintButton : Button {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Every background set through this setter is wrapped, so the state handling below applies to
     * it.
     */
    override fun setBackgroundDrawable(d: Drawable) {
        super.setBackgroundDrawable(TintDrawable(d))
    }

    protected inner class TintDrawable(d: Drawable) :
            LayerDrawable(arrayOf(d)) {
        /**
         * Multiplies each RGB channel by light gray's value and adds 1 to blue, which slightly
         * darkens the pressed look.
         */
        private var tintFilter: ColorFilter = LightingColorFilter(Color.LTGRAY, 1)
        private var disabledAlpha = 100

        override fun onStateChange(states: IntArray): Boolean {
            var enabled = false
            var pressed = false

            for (state in states) {
                if (state == android.R.attr.state_enabled)
                    enabled = true
                else if (state == android.R.attr.state_pressed)
                    pressed = true
            }

            // mutate() keeps these filter and alpha changes from reaching other drawables that
            // share the same constant state.
            mutate()
            if (enabled && pressed) {
                colorFilter = tintFilter
            } else if (!enabled) {
                colorFilter = null
                alpha = disabledAlpha
            } else {
                colorFilter = null
                alpha = 255
            }

            invalidateSelf()
            return super.onStateChange(states)
        }

        /**
         * Returning true makes the framework deliver state changes to onStateChange.
         */
        override fun isStateful(): Boolean {
            return true
        }
    }
}
