/*
 * Edits a low and a high threshold with a two-pin range bar, storing both as strings under two
 * keys read from resources. Binding reads the stored values and places the pins relative to the
 * default range, so setDefaultRange must run before the row binds. While the preference is
 * attached, drags feed a subject that writes the latest pair after 300 ms of quiet. setMinValue
 * and setMaxValue write at once.
 */
package com.belmerex.mbccommon.preference

import android.content.Context
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceViewHolder
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.appyvet.rangebar.RangeBar
import com.belmerex.mbccommon.R2
import rx.Subscription
import rx.functions.Action1
import rx.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

class RangeBarPreference(context: Context, attrs: AttributeSet) : Preference(context, attrs), RangeBar.OnRangeBarChangeListener {

    private var itemView: View? = null

    private var rangeBar: RangeBar? = null
    private var minText: TextView? = null
    private var maxText: TextView? = null
    /**
     * The ticks span defaultMin..defaultMax, and each pin index is offset from defaultMin; both
     * stay 0 until setDefaultRange is called.
     */
    private var defaultMin: Int = 0
    private var defaultMax: Int = 0
    private var subscription: Subscription? = null
    /**
     * Holds the latest dragged pair and replays it to each new subscriber, so a reattach writes
     * that pair again after the debounce.
     */
    private val valueSubject: BehaviorSubject<Pair<Int, Int>> = BehaviorSubject.create()
    private var minValue: Int = 0
    private var maxValue: Int = 0
    private lateinit var KEY_MIN: String
    private lateinit var KEY_MAX: String

    init {
        initKeys()
    }

    private fun initKeys() {
        layoutResource = R2.layout.preference_rangebar
        KEY_MIN = context.getString(R2.StringRes.key_temp_detection_thresholdlow)
        KEY_MAX = context.getString(R2.StringRes.key_temp_detection_thresholdhigh)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        itemView = holder.itemView
        rangeBar = itemView!!.findViewById<View>(R2.id.rangeBar) as RangeBar
        minText = itemView!!.findViewById<View>(R2.id.rangeMin) as TextView
        maxText = itemView!!.findViewById<View>(R2.id.rangeMax) as TextView
        // The persisted values are pin values (the camera's thresholds), matching what the
        // listener saves; a pin's index is its value less defaultMin. They are stored as strings,
        // since the settings registry reads both keys as choices.
        minValue = sharedPreferences.getString(KEY_MIN, null)?.toIntOrNull() ?: defaultMin
        maxValue = sharedPreferences.getString(KEY_MAX, null)?.toIntOrNull() ?: defaultMax
        rangeBar!!.apply {
            setOnRangeBarChangeListener(this@RangeBarPreference)
            setTickStart(defaultMin.toFloat())
            setTickEnd(defaultMax.toFloat())
            // Example: defaultMin 20, defaultMax 40 and a stored low of "25" give pin index 5;
            // with nothing stored, the pins sit at indices 0 and 20.
            setRangePinsByIndices(minValue - defaultMin, maxValue - defaultMin)
        }
    }

    override fun onAttached() {
        super.onAttached()
        // Dropping the old subscription first keeps a single writer when the preference is
        // attached again.
        subscription?.unsubscribe()
        subscription = valueSubject.debounce(300, TimeUnit.MILLISECONDS).subscribe(object : Action1<Pair<Int, Int>> {
            override fun call(d: Pair<Int, Int>?) {
                sharedPreferences.edit()
                        .putString(KEY_MIN, d!!.first.toString())
                        .putString(KEY_MAX, d.second.toString())
                        .apply()
            }
        })
    }

    override fun onDetached() {
        super.onDetached()
        // A pair still waiting in the debounce window is dropped here and never written.
        subscription?.unsubscribe()
    }

    fun setDefaultRange(min: Int, max: Int) {
        defaultMin = min
        defaultMax = max
    }

    /**
     * Writes at once and moves the pin; the ticks keep the default range.
     */
    fun setMinValue(value: Float) {
        // Truncates toward zero, so 25.9 is stored as 25.
        minValue = value.toInt()
        val editor = sharedPreferences.edit()
        editor.putString(KEY_MIN, minValue.toString()).apply()
        rangeBar?.setRangePinsByIndices(minValue - defaultMin, maxValue - defaultMin)
    }

    /**
     * Works like setMinValue for the high key: it truncates and writes at once.
     */
    fun setMaxValue(value: Float) {
        maxValue = value.toInt()
        val editor = sharedPreferences.edit()
        editor.putString(KEY_MAX, maxValue.toString())
                .apply()
        rangeBar?.setRangePinsByIndices(minValue - defaultMin, maxValue - defaultMin)
    }

    /**
     * The labels show pin values, and the same values are saved.
     */
    override fun onRangeChangeListener(bar: RangeBar?, leftPinIndex: Int, rightPinIndex: Int, leftPinValue: String?, rightPinValue: String?) {
        minText?.text = "${leftPinValue}°C"
        maxText?.text = "${rightPinValue}°C"
        // Example: defaultMin 20 and left index 5 queue 25 as the low value.
        valueSubject.onNext(Pair(leftPinIndex + defaultMin, rightPinIndex + defaultMin))
    }
}
