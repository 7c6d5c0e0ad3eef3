/*
 * Base screen that mirrors a device's settings in preferences and pushes the user's edits back to
 * the device. onCreate reads the uid and ip arguments and picks a client, and onCreatePreferences
 * inflates the subclass XML and listens for preference changes. onActivityCreated then walks the
 * tree for the keys it can mirror and starts a progress task. In the background the task reads
 * each value, posts it to the UI thread, then calls fetchSettings and onSettingsLoaded, and
 * onPostExecute calls onSettingsLoadComplete. The attached flag guards all late UI work, and the
 * initializing flag keeps loaded values from being sent back as commands.
 */
package com.belmerex.mbccommon.settings

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.support.v7.preference.ListPreference
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceFragmentCompat
import android.support.v7.preference.PreferenceGroup
import android.support.v7.preference.SeekBarPreference
import android.support.v7.preference.SwitchPreferenceCompat
import android.view.View
import android.widget.Toast
import com.belmerex.core.util.executeParallel
import com.belmerex.core.util.getFragmentContext
import com.belmerex.core.util.popBackStackIfAttached
import com.belmerex.mbccommon.R
import com.belmerex.mbccommon.connection.ClientRegistry
import com.belmerex.mbccommon.dialog.ProgressTask
import com.belmerex.mbccommon.event.CounterState
import com.belmerex.mbccommon.helpers.CameraHttpClient
import com.belmerex.mbccommon.helpers.PrefKeys
import com.belmerex.mbccommon.inject.getAppComponent
import com.belmerex.mbccommon.p2p.DP2PClient
import com.belmerex.mbccommon.preference.RangeBarPreference
import com.belmerex.mbccommon.settings2.SettingItem
import com.belmerex.mbccommon.settings2.SettingsRegistry
import io.realm.Realm
import app.logging.Logger
import rx.functions.Action1
import rx.subscriptions.CompositeSubscription

abstract class BasePreferenceFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener, ContextNameProvider {

    /**
     * True from onAttach until onDetach. Posted work and callbacks check it before they touch
     * preferences or navigation.
     */
    protected var attached = false
    protected var uid:String = ""
    protected var ip:String = ""
    protected var realm:Realm? = null
    /**
     * If this is null, onActivityCreated shows an error toast and leaves the screen instead of
     * loading.
     */
    protected var settingsStore: DP2PClient? = null
    /**
     * Set by injectDependencies in onAttach, which runs before onCreate subscribes to it.
     */
    lateinit var dialogCancelled: CounterState

    /**
     * True from the start of the background load until onPostExecute. While it is set, preference
     * changes are not sent to the device.
     */
    protected var initializing = false
    /**
     * Cleared in onDestroyView and unsubscribed for good in onDestroy.
     */
    protected val subscriptions = CompositeSubscription()


    override fun onAttach(context: Context) {
        super.onAttach(context)
        attached = true
        injectDependencies()

    }

    protected open fun injectDependencies() {
        context.getAppComponent().inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uid = arguments.getString(PrefKeys.uidKey, "")
        ip = arguments.getString(PrefKeys.ipKey, "")
        // A non-empty ip builds a direct client for that LAN address. Otherwise the client is
        // looked up by uid.
        if (ip.isNotEmpty()){
            settingsStore = DP2PClient(getFragmentContext(), lanIp = ip)
        } else {
            settingsStore = ClientRegistry.getClient(uid)
        }

        // Cancelling the loading dialog leaves the screen.
        subscriptions.add(dialogCancelled.asFlowable().subscribe(Action1 {
            if (attached)
                popBackStackIfAttached()
        }))

    }


    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view!!.setBackgroundColor(Color.WHITE)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        subscriptions.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        subscriptions.unsubscribe()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(getPreferencesXmlRes())
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    protected abstract fun getPreferencesXmlRes(): Int

    /**
     * Walks the tree depth first and recurses into groups. For list, switch, seek bar and range
     * bar preferences it appends the key in tree order. Example: a category holding a switch "a"
     * and then a list "b" yields [a, b]. Entries are filled in before a list's key is added, so
     * that updateSummary, which runs on every preference visited, can show the label.
     */
    fun collectPreferenceKeys(preferenceToInit: MutableList<String>,
                              prefGroup: PreferenceGroup?) {
        Logger.debug("iterateOnPreferenceGroup")
        prefGroup?.let {
            for (i in 0 until it.preferenceCount) {
                val pref = it.getPreference(i)
                when {
                    pref is PreferenceGroup -> collectPreferenceKeys(preferenceToInit, pref)
                    pref is ListPreference ||
                            pref is SwitchPreferenceCompat ||
                            pref is SeekBarPreference ||
                            pref is RangeBarPreference -> {
                        if (pref is ListPreference) {
                            populateEntries(pref.getKey())
                        }
                        preferenceToInit.add(pref.key)
                    }
                }
                updateSummary(pref)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (settingsStore == null && activity != null) {
            Toast.makeText(activity, R.string.camera_error_get_settings, Toast.LENGTH_SHORT)
                    .show()
            popBackStackIfAttached()
        } else {
            realm = Realm.getDefaultInstance()

            val preferenceToInit = mutableListOf<String>()
            collectPreferenceKeys(preferenceToInit, preferenceScreen)
            // The activity is taken once here and captured by the task.
            val act: Activity = activity
            val loadingTitle = act.getString(R.string.alerts_getting_parameters_loader)
            val loadingText = act.getString(R.string.loading_in_progress)
            val task = object : ProgressTask<Void, Void, Void>(act, loadingTitle, loadingText, false) {
                override fun doInBackground(vararg voids: Void): Void? {
                    // Suppresses the change listener while values from the camera are applied
                    initializing = true

                    // Each read blocks, and the reads run one after another in tree order.
                    preferenceToInit.forEach {
                        initValue(it)
                    }
                    fetchSettings()
                    onSettingsLoaded()
                    return null
                }

                // onPostExecute is queued on the UI thread after the runnables that initValue
                // posted, so initializing is cleared only once those values have been applied.
                override fun onPostExecute(aVoid: Void?) {
                    super.onPostExecute(aVoid)
                    // Cleared here, after the values the background posted have been applied.
                    initializing = false
                    if (attached)
                        onSettingsLoadComplete()
                }
            }

            task.executeParallel()


        }


    }

    /**
     * Runs on the background thread before onSettingsLoaded; overrides read extra values and post UI work.
     */
    protected open fun fetchSettings() {
    }

    /**
     * Runs on the background thread right after fetchSettings, before the task finishes.
     */
    protected open fun onSettingsLoaded() {

    }
    /**
     * Runs on the UI thread after initializing has been cleared, and only while the fragment is
     * attached.
     */
    protected open fun onSettingsLoadComplete() {

    }


    /**
     * Only a list gets a summary from this method: the label of its current value, or null when
     * the value matches no entry.
     */
    private fun updateSummary(pref: Preference?) {
        if (pref is ListPreference) {
            pref.summary = pref.entry
        }
    }

    override fun onDetach() {
        super.onDetach()
        attached = false
    }

    /**
     * Keys unknown to the registry are skipped without a read. A null or empty result leaves the
     * locally stored value in place, and any other result is applied on the UI thread.
     */
    protected fun initValue(key: String) {
        val values = SettingsRegistry.getSetting(key) ?: return
        Logger.debug("initValue key " + key)
        val result = settingsStore!!.getSetting(key)
        Logger.debug("initValue result " + result)
        if (!result.isNullOrEmpty() && activity != null) {
            activity.runOnUiThread { this@BasePreferenceFragment.applyValue(values, key, result) }
        }
    }

    protected fun applyValue(values: SettingItem, key: String, parsedValue: String) {
        if (attached) {
            val type = values.type
            // A choice kept in a seek bar is applied like a range below. A value outside the
            // list's entries is still stored; the summary then stays empty.
            if (type == SettingItem.choiceType && findPreference(key) is ListPreference) {
                val lp = findPreference(key) as ListPreference
                lp.value = parsedValue
                updateSummary(lp)

            } else if (type == SettingItem.switchType) {
                if (findPreference(key) is SwitchPreferenceCompat) {
                    val switchPreference = findPreference(key) as SwitchPreferenceCompat
                    // Only an exact "1" checks the switch. "0", "true" or "01" leave it unchecked.
                    switchPreference.isChecked = "1".compareTo(parsedValue) == 0
                }
            } else if (type == SettingItem.rangeType || type == SettingItem.choiceType) {
                if (findPreference(key) is SeekBarPreference) {
                    val seekBarPreference = findPreference(key) as SeekBarPreference
                    // Integer.parseInt throws on a value such as "2.5" or an empty string.
                    seekBarPreference.value = Integer.parseInt(parsedValue)
                } else if (findPreference(key) is RangeBarPreference) {
                    val rangeBarPreference = findPreference(key) as RangeBarPreference
                    // A range bar takes only the high or low threshold key, as its max or min. Any
                    // other key is ignored.
                    if (key == getString(R.string.key_temp_detection_thresholdhigh)) {
                        rangeBarPreference.setMaxValue(java.lang.Float.parseFloat(parsedValue))
                    } else if (key == getString(R.string.key_temp_detection_thresholdlow)) {
                        rangeBarPreference.setMinValue(java.lang.Float.parseFloat(parsedValue))
                    }
                }
            }
        }
    }


    /**
     * The cast throws if the key does not name a ListPreference. collectPreferenceKeys calls this
     * only for lists.
     */
    protected fun populateEntries(key: String) {
        val pref = findPreference(key) as ListPreference
        // A registry item without values keeps the entries the XML gives.
        val values = SettingsRegistry.getSetting(key)?.takeIf { it.valueStrings.isNotEmpty() } ?: return
        pref.setEntries(values.getLabels(context))
        pref.entryValues = values.valueStrings
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        Logger.debug("onSharedPreferenceChanged")
        // Edits are sent only while the fragment is attached, not loading, and has a client.
        if (attached && !initializing && settingsStore != null) {
            Logger.debug("key $key")
            updateSummary(findPreference(key))
            // Keys the registry does not know are never sent.
            val values = SettingsRegistry.getSetting(key ?: return) ?: return
            val type = values.type
            when (type) {
                SettingItem.switchType -> {
                    val aSwitch = sharedPreferences.getBoolean(key, false)
                    settingsStore!!.sendCommand(CameraHttpClient.buildParamUpdateToggle(key, aSwitch))
                }
                SettingItem.choiceType -> {
                    // Read as stored: a list keeps a String, a seek bar an Int.
                    val value = sharedPreferences.all[key]?.toString() ?: return
                    settingsStore!!.sendCommand(CameraHttpClient.buildParamUpdate(key, value))
                }
                SettingItem.rangeType -> {
                    // A missing value sends "0".
                    val valInt = sharedPreferences.getInt(key, 0)
                    settingsStore!!.sendCommand(CameraHttpClient.buildParamUpdate(key, valInt.toString()))
                }
            }
        }
    }

    override fun getName(applicationContext: Context): String {
        return applicationContext.getString(R.string.generic_my_babycamera)
    }
}
