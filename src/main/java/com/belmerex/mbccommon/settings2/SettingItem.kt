/*
 * A setting's kind, as one of the three type numbers, together with the fixed list of values it
 * allows; it turns that list into matching arrays of stored strings and of localized labels.
 */
package com.belmerex.mbccommon.settings2

import android.content.Context

class SettingItem(val type : Int, vararg values : SettingValue) {
    private var values : List<SettingValue> = if (values.isNotEmpty()) ArrayList(listOf(*values)) else ArrayList<SettingValue>()
    companion object {
        private val SWITCH_TYPE = 0
        private var CHOICE_TYPE = 1
        private var RANGE_TYPE = 2
        private const val TYPE_COUNT = 3
        val switchType get() = SWITCH_TYPE
        val choiceType get() = CHOICE_TYPE
        val rangeType get() = RANGE_TYPE
    }
    val valueStrings get() = values.map { it.value }.toTypedArray()
    fun getLabels(context: Context) = values.map { context.getString(it.resId) }.toTypedArray()
}
