/*
 * Drives the night-light settings screen: a timer switch and seek bar, and a color picker whose
 * center turns the light on or off. onActivityCreated looks up the preferences and subscribes to
 * the camera's light-state events. onSettingsLoaded reads the red, green and blue values from
 * settingsStore and writes the color into the picker. It sets suppressColorUpdate during that
 * write, so onSharedPreferenceChanged does not send the same color back to the camera. A color the
 * user picks is sent as one command with the three components. Center clicks send on or off and
 * record pendingState. Until the camera reports the requested state, events that still carry the
 * old one do not flip the center back.
 */
package com.belmerex.mbccommon.settings

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.preference.Preference
import android.support.v7.preference.SeekBarPreference
import android.support.v7.preference.SwitchPreferenceCompat
import com.belmerex.mbccommon.R
import com.belmerex.mbccommon.helpers.CameraHttpClient
import com.belmerex.mbccommon.p2p.P2PEventListener
import com.belmerex.mbccommon.preference.ColorPickerPreference
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

class NightLightFragment : BasePreferenceFragment(), Preference.OnPreferenceChangeListener, ColorPickerPreference.OnCenterClickListener {

    override fun getPreferencesXmlRes(): Int = R.xml.nightlight

    /**
     * Null when no on/off request is outstanding. Otherwise it holds the state last requested by a
     * center click, kept until the camera reports that state or the request fails.
     */
    private var pendingState: Boolean? = null
    /**
     * While this is true, color changes written to shared preferences are not sent to the camera.
     */
    fun setSuppressColorUpdate(suppress: Boolean) {
        suppressColorUpdate = suppress
    }

    private var suppressColorUpdate = false

    override fun getCallbackFragment(): Fragment = this

    private var colorPreference: ColorPickerPreference? = null
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        timerSwitch = findPreference(getString(R.string.key_nightlight_timer_on)) as SwitchPreferenceCompat
        timerSwitch!!.onPreferenceChangeListener = this

        timerSeekBar = findPreference(getString(R.string.key_nightlight_timer)) as SeekBarPreference
        timerSeekBar?.onPreferenceChangeListener = this
        updateTimerTitle(timerSeekBar!!.value)

        colorPreference = findPreference(getString(R.string.key_nightlight_color)) as ColorPickerPreference
        colorPreference!!.setCenterClickListener(this)

        // Each light-state value reported by the camera is handled on the main thread.
        subscriptions.add(settingsStore!!.dp2pEvent.lightState.asFlowable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1 {
                    // A report equal to the requested state ends the wait. For example, with
                    // pendingState true, a report of false leaves the center untouched, while a
                    // report of true clears pendingState and then syncs the center.
                    if (pendingState != null && pendingState == it) {
                        pendingState = null
                    }
                    if (pendingState == null && colorPreference!!.isCenterActivated() != it) {
                        colorPreference!!.setCenterActivated(it)
                    }
                }))
    }



    /**
     * Returns 0 when the store is null or the setting is null or blank. A non-numeric value makes
     * parseInt throw NumberFormatException.
     */
    private fun readColorComponent(comp: String): Int {
        val v: String?
        if (settingsStore != null) {
            v = settingsStore!!.getSetting(comp)
            if (!v.isNullOrBlank()) {
                return Integer.parseInt(v)
            }
        }
        return 0
    }

    override fun onSettingsLoaded() {
        if (!attached || activity == null) {
            return
        }
        // Kept for the reads below: the fragment may be left during them, and then it has none.
        val act = activity

        val red = readColorComponent(act.getString(R.string.key_nightlight_red))
        val green = readColorComponent(act.getString(R.string.key_nightlight_green))
        val blue = readColorComponent(act.getString(R.string.key_nightlight_blue))

        // Color.rgb expects each component in 0 to 255.
        val color = Color.rgb(red, green, blue)

        // Checked again because the fragment may have been detached while the three components
        // were read.
        if (!attached || activity == null) {
            return
        }

        val colorPicker = findPreference(act.getString(R.string.key_nightlight_color)) as ColorPickerPreference
        // The preference widgets are changed below, so the work is posted to the UI thread.
        act.runOnUiThread {
            if (!attached) {
                return@runOnUiThread
            }
            // Read here, after the camera's values posted before this are stored.
            val currentTimerValue = preferenceManager.sharedPreferences.getInt(getString(R.string.key_nightlight_timer), 0)
            // Without this flag, saving a color that came from the camera would trigger
            // onSharedPreferenceChanged and send it straight back as a command.
            suppressColorUpdate = true
            colorPicker.saveColor(color)
            suppressColorUpdate = false

            // A stored timer of 0 means the timer is off, so the switch follows it.
            if (currentTimerValue == 0) {
                timerSwitch!!.isChecked = false
            } else {
                timerSwitch!!.isChecked = true
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        super.onSharedPreferenceChanged(sharedPreferences, key)
        if (attached && getString(R.string.key_nightlight_color) == key && !suppressColorUpdate) {
            val color = sharedPreferences.getInt(key, 0)
            // For color 0xFF8000 this gives red 255, green 128 and blue 0. The first pair comes
            // from buildParamUpdate, and the other two are appended as key=value pairs joined by
            // &.
            val params = StringBuilder(
                    CameraHttpClient.buildParamUpdate(getString(R.string.key_nightlight_red), Color.red(color).toString()))
                    .append("&").append(getString(R.string.key_nightlight_green)).append("=").append(Color.green(color).toString())
                    .append("&").append(getString(R.string.key_nightlight_blue)).append("=").append(Color.blue(color).toString())
                    .toString()
            // Passing null gives no result callback, so a failed send does not change the picker.
            settingsStore!!.sendCommand(params, null)
        }

    }

    override fun getName(applicationContext: Context): String = applicationContext.getString(R.string.settings_item_light_title)

    private var timerSwitch: SwitchPreferenceCompat? = null
    private var timerSeekBar: SeekBarPreference? = null

    override fun onCenterClick(activated: Boolean) {
        if (activated) {
            // Any failure reported to this listener clears the pending state and sets the
            // center back to not activated.
            pendingState = true
            settingsStore!!.turnLightOn(object : P2PEventListener {
                override fun onFailure(command: String?, code: Int, message: String?) {
                    pendingState = null
                    colorPreference!!.setCenterActivated(false)
                }

                // Nothing to do here, because the center is synced by the light-state
                // subscription.
                override fun onSuccess(command: String?, response: String?) {
                }
            })
        } else {
            // Any failure reported to this listener clears the pending state and sets the
            // center back to activated.
            pendingState = false
            settingsStore!!.turnLightOff(object : P2PEventListener {
                override fun onFailure(command: String?, code: Int, message: String?) {
                    pendingState = null
                    colorPreference!!.setCenterActivated(true)
                }

                override fun onSuccess(command: String?, response: String?) {
                }
            })
        }
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        when (preference) {
            // A change listener runs before the new value is stored, so isChecked is still the old
            // state. Turning the switch off sets the seek bar to 0, and turning it on raises both
            // its minimum and value to 1.
            timerSwitch -> {
                if (timerSwitch!!.isChecked) {
                    timerSeekBar!!.min = 0
                    timerSeekBar!!.value = 0
                } else {
                    timerSeekBar!!.min = 1
                    timerSeekBar!!.value = 1
                }
            }
            timerSeekBar -> {
                // A SeekBarPreference reports its new value as an Int.
                updateTimerTitle(newValue as Int)
            }
            else -> return false
        }
        return true
    }

    private fun updateTimerTitle(value: Int) {
        // A value of 1 uses the singular title. Any other value fills the plural format, so 5
        // produces the plural text with 5.
        if (value == 1) {
            timerSeekBar!!.setTitle(R.string.veilleuse_timer_value_one_format)
        } else {
            timerSeekBar!!.title = getString(R.string.veilleuse_timer_value_plural_format, value)
        }
    }
}
