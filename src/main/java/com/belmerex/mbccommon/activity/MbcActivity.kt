package com.belmerex.mbccommon.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.preference.PreferenceManager
import android.widget.Toast
import com.belmerex.core.activity.BaseActivity
import com.belmerex.mbccommon.R
import com.belmerex.mbccommon.event.ActionState
import com.belmerex.mbccommon.event.SettingsState
import com.belmerex.mbccommon.inject.getAppComponent
import rx.android.schedulers.AndroidSchedulers

/**
 * Base of the camera activities (also known to the injectors as MainActivity and
 * mbccommon's BaseActivity). helper carries the camera-area drag gestures to the control arc;
 * settings carries the battery-alert switch of the settings screen: while it is on and this
 * activity is in front, a low phone battery is announced.
 */
abstract class MbcActivity : BaseActivity() {

    lateinit var helper: SettingsState
    lateinit var settings: ActionState

    private var batteryAlert = false

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (batteryAlert) {
                Toast.makeText(context, R.string.alert_battery_help, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun injectDependencies() {
        getAppComponent().inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        batteryAlert = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.key_alert_battery), false)
        subscriptions.add(settings.asFlowable().observeOn(AndroidSchedulers.mainThread()).subscribe { action ->
            if (action is ActionState.Toggle) {
                batteryAlert = action.enabled
            }
        })
    }

    override fun onResume() {
        super.onResume()
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_LOW))
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(batteryReceiver)
    }
}
