package com.belmerex.mbccommon.activity

import android.support.v4.app.Fragment
import com.belmerex.core.activity.SingleFragmentActivity
import com.belmerex.mbccommon.settings.ScanCameraFragment

/**
 * Hosts ScanCameraFragment, which finishes this activity with RESULT_OK and the KEY_UID /
 * KEY_PASSWORD extras of the camera it connected to.
 */
class ActivityScanCamera : SingleFragmentActivity() {

    override fun createFragment(): Fragment = ScanCameraFragment()
}
