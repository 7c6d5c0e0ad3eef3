/*
 * Shows a color wheel with a row of swatches, and persists the picked color as this preference's
 * int value, white by default. A wheel selection only updates selectedColor. The picker button
 * persists that color and pushes it onto four most-recent slots kept in shared preferences under
 * SavedColorKey keys, then notifyChanged rebinds the row so the swatches reread those slots.
 * Clicking a swatch persists and applies its color without reordering the slots. Public methods
 * reach the row only through itemView, so before the first bind they return false or change only
 * the stored color.
 */
package com.belmerex.mbccommon.preference

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceViewHolder
import android.util.AttributeSet
import android.view.View
import app.logging.Logger
import com.belmerex.core.util.getDrawableCompat
import com.belmerex.core.widget.TintButton
import com.belmerex.mbccommon.R2
import com.belmerex.mbccommon.view.CirclesDrawingView
import kotlin.math.abs

class ColorPickerPreference(context: Context, attrs: AttributeSet) : Preference(context, attrs) {

    /**
     * Row from the latest bind, null until the first one; every view lookup outside
     * onBindViewHolder goes through it.
     */
    private var itemView: View? = null
    /**
     * Color chosen on the wheel but not yet persisted; 0 and white mean there is nothing to save.
     */
    private var selectedColor: Int = 0
    private var centerClickListener: OnCenterClickListener? = null

    init {
        layoutResource = R2.layout.preference_color_picker
    }

    /**
     * Four most-recent slots, newest at COLOR_2 (ordinal 0); a stored 0 marks an empty slot.
     */
    enum class SavedColorKey(val key: String) {
        COLOR_2("KEY_COLOR_PREUSED_2"),
        COLOR_3("KEY_COLOR_PREUSED_3"),
        COLOR_4("KEY_COLOR_PREUSED_4"),
        COLOR_5("KEY_COLOR_PREUSED_5");
    }

    interface OnCenterClickListener {
        fun onCenterClick(activated : Boolean)
    }

    /**
     * Reads the wheel's state from the bound row, and returns false before any bind.
     */
    fun isCenterActivated() : Boolean {
        itemView?.findViewById<CirclesDrawingView>(R2.id.circleDrawingView)?.let {
            return it.isCenterActivated()
        }
        return false
    }

    fun setCenterActivated(b : Boolean) {
        itemView?.findViewById<CirclesDrawingView>(R2.id.circleDrawingView)?.let {
            it.setCenterActivated(b)
        }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        Logger.debug("onBindViewHolder")
        super.onBindViewHolder(holder)
        itemView = holder.itemView
        // Each rebind resets any unsaved wheel choice to the persisted color.
        selectedColor = getPersistedInt(Color.WHITE)
        applyColor(selectedColor)

        val cdv = holder.itemView.findViewById<CirclesDrawingView>(R2.id.circleDrawingView)!!
        cdv.setOnColorPickerListener(object : CirclesDrawingView.OnColorPickerListener {
            override fun onColorHover(color: Int) {
                holder.itemView.setBackgroundColor(selectedColor)
            }

            override fun onColorSelected(color: Int) {
                selectedColor = color
            }

            override fun onCenterToggled(activated: Boolean) {
                centerClickListener?.onCenterClick(activated)
            }
        })

        val savedColor1View = holder.itemView.findViewById<View>(R2.id.savedColor1)
        val savedColor2View = holder.itemView.findViewById<View>(R2.id.savedColor2)
        val savedColor3View = holder.itemView.findViewById<View>(R2.id.savedColor3)
        val savedColor4View = holder.itemView.findViewById<View>(R2.id.savedColor4)
        val savedColor5View = holder.itemView.findViewById<View>(R2.id.savedColor5)

        val btnPicker = holder.itemView.findViewById<TintButton>(R2.id.buttonPicker)
        btnPicker.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // White is the default and the fixed first swatch, so it is never persisted or
                // recorded here.
                if (selectedColor != 0 && selectedColor != Color.WHITE) {
                    persistInt(selectedColor)
                    val index = findColorIndex(selectedColor)
                    if (index == -1) {
                        // Editor writes stay pending while reads still see the old values, so each
                        // slot i is copied to i+1 before anything is overwritten. Example: slots
                        // [A,B,C,D] with new color E become [E,A,B,C], dropping D; slots [A,B,0,0]
                        // become [E,A,B,0].
                        val editor = sharedPreferences.edit()        //color not among saved colors yet
                        for (i in 0..3) {
                            val value = sharedPreferences.getInt(SavedColorKey.values()[i].key, 0)
                            if (value == 0)
                                break

                            if (i + 1 < SavedColorKey.values().size) {
                                editor.putInt(SavedColorKey.values()[i + 1].key, value)
                            }

                            if (i == 3) {
                                break
                            }
                        }
                        editor.putInt(SavedColorKey.values()[0].key, selectedColor)
                        editor.apply()
                    } else {
                        // A hue match moves that slot to the front instead of adding a second
                        // entry.
                        putColorAtHead(index)
                    }
                    // Triggers a rebind, which redraws the swatches from the updated slots.
                    notifyChanged()
                }
            }
        })

        // The first swatch is always white; clicking it persists white, which applyColor keeps off
        // the wheel.
        bindSavedColor(Color.WHITE, savedColor1View)

        var value = sharedPreferences.getInt(SavedColorKey.values()[0].key, 0)
        bindSavedColor(value, savedColor2View)

        value = sharedPreferences.getInt(SavedColorKey.values()[1].key, 0)
        bindSavedColor(value, savedColor3View)

        value = sharedPreferences.getInt(SavedColorKey.values()[2].key, 0)
        bindSavedColor(value, savedColor4View)

        value = sharedPreferences.getInt(SavedColorKey.values()[3].key, 0)
        bindSavedColor(value, savedColor5View)
    }

    /**
     * Moves slot index to slot 0 and shifts the slots before it down by one, leaving later slots
     * alone. Example: index 2 on [A,B,C,D] reads C, copies B to slot 2 and A to slot 1, then
     * writes C to slot 0, giving [C,A,B,D]. An index of 0 or below changes nothing.
     */
    private fun putColorAtHead(index: Int) {
        Logger.debug("putColorAtHead " + index)
        if (index <= 0) return

        val editor = sharedPreferences.edit()
        val value = sharedPreferences.getInt(SavedColorKey.values()[index].key, 0)

        for (i in 3 downTo 0) {
            if (i < index) {
                val value1 = sharedPreferences.getInt(SavedColorKey.values()[i].key, 0)
                editor.putInt(SavedColorKey.values()[i + 1].key, value1)
            }
            if (i == 0) {
                editor.putInt(SavedColorKey.values()[0].key, value)
                editor.apply()
                break
            }
        }
    }

    //Saved Array 0 - 1- 2 - 3
    private fun findColorIndex(color: Int): Int {
        // Matching uses hue alone, within 0.0001. Colors with the same hue but a different
        // saturation or brightness count as one entry. Empty slots never match. Returns the first
        // matching slot 0..3, or -1.
        var index = -1
        val hsv1 = floatArrayOf(0f, 0f, 0f)
        val hsv2 = floatArrayOf(0f, 0f, 0f)
        Color.colorToHSV(color, hsv1)

        val PRECISION = 0.0001f
        for (i in 0..3) {
            val value2 = sharedPreferences.getInt(SavedColorKey.values()[i].key, 0)

            Color.colorToHSV(value2, hsv2)

            if (value2 != 0 && abs(hsv1[0] - hsv2[0]) < PRECISION) {
                index = i
                break
            }
        }
        return index
    }

    private fun bindSavedColor(color: Int, savedColorView: View) {
        // The circle drawable must be a GradientDrawable, or the cast throws. Each swatch gets its
        // own copy, so setting one color leaves the others alone.
        val drawable = context.getDrawableCompat(R2.drawable.circle).mutate()

        val draw = drawable as GradientDrawable
        draw.setColor(color)
        savedColorView.setBackgroundDrawable(draw)
        // Empty slots are hidden; a visible swatch's listener captures the color read during this
        // bind.
        if (color != 0) {
            savedColorView.visibility = View.VISIBLE
            savedColorView.setOnClickListener({
                saveColor(color)
            })
        } else {
            savedColorView.visibility = View.GONE
        }
    }

    fun setCenterClickListener(centerClickListener: OnCenterClickListener) {
        this.centerClickListener = centerClickListener
    }

    /**
     * Persists the color directly, so the recent slots stay unchanged.
     */
    fun saveColor(color: Int) {
        persistInt(color)
        applyColor(color)
    }

    /**
     * White leaves the wheel on its current color but still paints the row background; without a
     * bound row, only selectedColor changes.
     */
    fun applyColor(color : Int) {
        selectedColor = color
        if(selectedColor != Color.WHITE) {
            itemView?.findViewById<CirclesDrawingView>(R2.id.circleDrawingView)?.let {
                it.setColor(selectedColor)
            }
        }
        itemView?.setBackgroundColor(selectedColor)
    }
}
