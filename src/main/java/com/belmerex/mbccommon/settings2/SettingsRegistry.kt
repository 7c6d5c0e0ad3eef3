/*
 * Builds one lookup table from localized preference keys to the setting descriptions that go with
 * them, then answers lookups from it. populate must run before getSetting, because the table is
 * only assigned there. Keys are read from string resources, so a lookup has to use the same
 * resolved strings.
 */
package com.belmerex.mbccommon.settings2

import android.content.Context
import com.belmerex.mbccommon.R

object SettingsRegistry {
    /**
     * Reading this before populate has run throws UninitializedPropertyAccessException, and each
     * populate call replaces the whole table.
     */
    lateinit var mPreferencesMap : Map<String, SettingItem>

    fun populate(context: Context) {
        // If two resource keys resolve to the same text, the later put overwrites the earlier
        // item, so the table then holds fewer than the sixteen entries listed.
        mPreferencesMap = HashMap<String, SettingItem>().apply {
            put(context.getString(R.string.key_motion_detection_enabled), SettingItem(SettingItem.switchType))
            put(context.getString(R.string.key_motion_detection_sensitivity), SettingItem(SettingItem.rangeType, SettingValue.Low, SettingValue.Medium, SettingValue.High))
            put(context.getString(R.string.key_motion_detection_value), SettingItem(SettingItem.rangeType, SettingValue.time10s, SettingValue.time30s, SettingValue.time1m, SettingValue.time5m, SettingValue.time10m, SettingValue.time15m))
            put(context.getString(R.string.key_mic_detection_enabled), SettingItem(SettingItem.switchType))
            put(context.getString(R.string.key_mic_detection_sensitivity), SettingItem(SettingItem.rangeType, SettingValue.micvolthreshold_low, SettingValue.micvolthreshold_medium, SettingValue.micvolthreshold_high))
            put(context.getString(R.string.key_mic_detection_value), SettingItem(SettingItem.rangeType, SettingValue.time10s, SettingValue.time30s, SettingValue.time1m, SettingValue.time5m, SettingValue.time10m, SettingValue.time15m))
            put(context.getString(R.string.key_temp_detection_enabled), SettingItem(SettingItem.switchType))
            // Choice items carry no values, so their valueStrings and getLabels return empty
            // arrays.
            put(context.getString(R.string.key_temp_detection_thresholdhigh), SettingItem(SettingItem.choiceType))
            put(context.getString(R.string.key_temp_detection_thresholdlow), SettingItem(SettingItem.choiceType))
            put(context.getString(R.string.key_temp_detection_value), SettingItem(SettingItem.rangeType, SettingValue.time10s, SettingValue.time30s, SettingValue.time1m, SettingValue.time5m, SettingValue.time10m, SettingValue.time15m))
            put(context.getString(R.string.key_volume_camera), SettingItem(SettingItem.choiceType))
            put(context.getString(R.string.key_volume_mic), SettingItem(SettingItem.choiceType))
            put(context.getString(R.string.key_nightlight_enabled), SettingItem(SettingItem.switchType))
            put(context.getString(R.string.key_nightlight_rainbow), SettingItem(SettingItem.switchType))
            put(context.getString(R.string.key_nightlight_intensity), SettingItem(SettingItem.choiceType))
            put(context.getString(R.string.key_nightlight_timer), SettingItem(SettingItem.choiceType))
        }
    }

    /**
     * Returns null for a key that is not in the table.
     */
    fun getSetting(key : String) : SettingItem? {
        return mPreferencesMap[key]
    }
}
