/*
 * Fills a read-only about screen with the device's firmware version, the app's version name, the
 * uid with explanatory text and the client's connection info. onCreatePreferences looks up the
 * four preferences, and onActivityCreated, which runs after it, fills them through non-null
 * assertions, so every key must exist in the about XML. The firmware version comes back through an
 * asynchronous callback, while the other three summaries are set at once. Nothing is filled when
 * there is no settings store. Preference clicks are never consumed here.
 */
package com.belmerex.mbccommon.settings

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v7.preference.Preference
import com.belmerex.mbccommon.R
import com.belmerex.mbccommon.p2p.P2PEventListener

class AboutFragment : BasePreferenceFragment(), Preference.OnPreferenceClickListener {


    private var firmwareVersionPref: Preference?=null
    private var appVersionPref: Preference?=null
    private var uidPref: Preference?=null
    private var debugPref: Preference?= null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)

        firmwareVersionPref = findPreference(getString(R.string.key_firmware_version))
        appVersionPref = findPreference(getString(R.string.key_app_version))
        uidPref = findPreference(getString(R.string.key_uid))
        debugPref = findPreference(getString(R.string.key_debug))
    }

    override fun getPreferencesXmlRes(): Int {
        return R.xml.about
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The property is copied to a local so that the null check can smart-cast it, which a
        // mutable property would not allow.
        val conn = settingsStore
        if (conn !=null){
            conn.getSettingAsync(getString(R.string.key_firmware_version), object : P2PEventListener {
                override fun onSuccess(command: String?, response: String?) {
                    // The reply may arrive after the fragment has been detached, so the summary is
                    // written only while it is still attached.
                    if (attached)
                        firmwareVersionPref!!.summary = response
                }
            })
            val pm = activity.getPackageManager()
            var pInfo: PackageInfo? = null
            try {
                pInfo = pm.getPackageInfo(activity.getPackageName(), 0)
                val version = pInfo!!.versionName
                appVersionPref!!.summary = version
            } catch (e: PackageManager.NameNotFoundException) {
                // If the package cannot be found, the app version summary keeps its XML value and
                // the uid and debug rows are still filled.
                e.printStackTrace()
            }

            val msg = uid + "\n\n" + getString(R.string.about_uid_desc)
            uidPref!!.summary = msg
            debugPref!!.summary = conn.getConnectionInfo()
        }
    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        // Returning false leaves the click to the preference's default handling.
        return false
    }

    override fun getName(applicationContext: Context): String{
        return applicationContext.getString(R.string.settings_item_about_title)
    }
}
