/*
 * Each constant pairs a string resource shown to the user with the string that is stored for that
 * choice.
 */
package com.belmerex.mbccommon.settings2

import android.support.annotation.StringRes
import com.belmerex.mbccommon.R

enum class SettingValue(@StringRes val resId : Int, val value : String) {
    Low(R.string.alerts_mic_sensibility_threshold_low_text, "0"),
    Medium(R.string.alerts_mic_sensibility_threshold_normal_text, "1"),
    High(R.string.alerts_mic_sensibility_threshold_high_text, "2"),
    time10s(R.string.value_10s, "10"),
    time30s(R.string.value_30s, "30"),
    time1m(R.string.value_1m, "60"),
    time5m(R.string.value_5m, "300"),
    time10m(R.string.value_10m, "600"),
    time15m(R.string.value_15m, "900"),
    /**
     * These reuse the labels of Low, Medium and High but store numbers that fall as the label
     * rises: the low label stores "85" and the high one "45".
     */
    micvolthreshold_low(R.string.alerts_mic_sensibility_threshold_low_text, "85"),
    micvolthreshold_medium(R.string.alerts_mic_sensibility_threshold_normal_text, "65"),
    micvolthreshold_high(R.string.alerts_mic_sensibility_threshold_high_text, "45")
}
