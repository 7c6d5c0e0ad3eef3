/*
 * Shows a preference row with an extra value text, which setValue fills in on the row bound last.
 */
package com.belmerex.mbccommon.preference

import android.content.Context
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceViewHolder
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.belmerex.mbccommon.R2

class PreferenceWithSummaryAndValue(context: Context, attrs: AttributeSet) : Preference(context, attrs) {

    private var itemView : View? = null

    init {

        setLayoutResource(R2.layout.preference_summary_value)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        itemView = holder.itemView
    }

    /**
     * The text is not kept: before a bind nothing happens, and a later rebind shows the layout's
     * own text. Empty values leave the current text in place.
     */
    fun setValue(value:String) {
        if(!TextUtils.isEmpty(value)) {
            itemView?.findViewById<TextView>(R2.id.textViewValue)?.let {
                it.text = value
            }
        }
    }
}
