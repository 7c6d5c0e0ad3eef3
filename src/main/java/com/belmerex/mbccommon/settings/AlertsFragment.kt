package com.belmerex.mbccommon.settings

import android.content.Context
import android.os.Bundle
import com.belmerex.mbccommon.R
import com.belmerex.mbccommon.preference.RangeBarPreference

/**
 * Alert settings, including a temperature range bar that combines the low and high thresholds.
 */
class AlertsFragment : BasePreferenceFragment() {
    override fun getPreferencesXmlRes(): Int {
        return R.xml.alert
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        val rangeBarPreference = findPreference(
                getString(R.string.key_temp_detection_threshold)) as RangeBarPreference
        val title = (getString(R.string.alerts_temperature_threshold_low_text)
                + " - " + getString(R.string.alerts_temperature_threshold_hi_text))
        rangeBarPreference.title = title
        // The range 0 to 60 applies until camera values arrive.
        rangeBarPreference.setDefaultRange(0, 60)
    }


    /**
     * Called from the base background task, so the blocking getSetting calls are fine here. A
     * missing or blank low value becomes 0 and a missing or blank high value becomes 40. A
     * non-numeric value makes toFloat throw. The activity is taken once: the fragment may be left
     * while this runs, and then it has none.
     */
    override fun onSettingsLoaded() {
        super.onSettingsLoaded()
        val act = activity ?: return
        val conn = settingsStore!!
        val mTempMinStr = conn.getSetting(act.getString(R.string.key_temp_detection_thresholdlow))
        val mTempMin = if (mTempMinStr == null || mTempMinStr.isBlank())
            0f
        else
            mTempMinStr.toFloat()
        val mTempMaxStr = conn.getSetting(act.getString(R.string.key_temp_detection_thresholdhigh))
        val mTempMax = if (mTempMaxStr == null || mTempMaxStr.isBlank())
            40f
        else
            mTempMaxStr.toFloat()

        val rangeBarPreference = findPreference(act.getString(R.string.key_temp_detection_threshold)) as RangeBarPreference
        // UI changes must be posted, and the fragment may detach before the post runs.
        act.runOnUiThread {
            if (attached) {
                rangeBarPreference.setMinValue(mTempMin)
                rangeBarPreference.setMaxValue(mTempMax)
            }
        }
    }

    override fun getName(applicationContext: Context): String{
        return applicationContext.getString(R.string.settings_item_alerte_title)
    }
}
