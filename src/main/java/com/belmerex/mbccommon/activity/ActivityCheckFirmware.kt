/*
 * Starts the firmware check screen: newIntent packs the camera uid, ip and update info JSON into
 * an Intent for this activity, and createFragment supplies the fragment that receives them.
 */
package com.belmerex.mbccommon.activity

import android.content.Context
import android.content.Intent
import android.support.v4.app.Fragment
import com.belmerex.core.activity.SingleFragmentActivity
import com.belmerex.mbccommon.helpers.PrefKeys
import com.belmerex.mbccommon.settings.FirmwareCheckFragment

/**
 * Hosts FirmwareCheckFragment; the extras (uid, ip, update info JSON) become its arguments.
 */
class ActivityCheckFirmware : SingleFragmentActivity() {

    companion object {
        /**
         * Each putExtra returns the same Intent, so the chain builds one Intent; the keys come
         * from PrefKeys, and the values arrive under those names.
         */
        fun newIntent(context: Context, uid: String, ip: String, updateInfoJson: String): Intent =
                Intent(context, ActivityCheckFirmware::class.java)
                        .putExtra(PrefKeys.uidKey, uid)
                        .putExtra(PrefKeys.ipKey, ip)
                        .putExtra(PrefKeys.updateInfoKey, updateInfoJson)
    }

    /**
     * Creates a new fragment on each call and sets no arguments on it here.
     */
    override fun createFragment(): Fragment = FirmwareCheckFragment()
}
