/*
 * A settings screen for one camera: it registers itself as click listener on the reset,
 * firmware-check, SSID login, SSID password and alert preferences, opens a dialog for each, and
 * handles the dialog results through injected event streams subscribed in onActivityCreated.
 * Edited values go to the shared preferences and are then sent to the camera with
 * settingsStore.sendCommand, and success callbacks refresh the summaries. Firmware checks run
 * through UpdateChecker, whose result is saved with a timestamp on the Realm camera record and
 * shown as the firmware summary once settings load. The cached loginSsid and password fields are
 * shared by fetchSettings, the dialog handlers and the summary updaters.
 */
package com.belmerex.mbccommon.settings

import android.content.Context
import android.os.Bundle
import android.support.v7.preference.Preference
import android.support.v7.preference.SwitchPreferenceCompat
import com.belmerex.mbccommon.R
import com.belmerex.mbccommon.activity.ActivityCheckFirmware
import com.belmerex.mbccommon.dialog.DialogFragmentBuilder
import com.belmerex.mbccommon.dialog.TextInputDialogFragmentBuilder
import com.belmerex.mbccommon.dialog.PasswordDialogFragmentBuilder
import com.belmerex.mbccommon.event.ActionState
import com.belmerex.mbccommon.event.LabelState
import com.belmerex.mbccommon.event.ResultState
import com.belmerex.mbccommon.event.StringPairState
import com.belmerex.mbccommon.helpers.DateFormats
import com.belmerex.mbccommon.helpers.DialogHelper
import com.belmerex.mbccommon.helpers.CameraHttpClient
import com.belmerex.mbccommon.helpers.UpdateChecker
import com.belmerex.mbccommon.inject.getAppComponent
import com.belmerex.mbccommon.model.Babycamera
import com.belmerex.mbccommon.p2p.P2PEventListener
import com.belmerex.mbccommon.preference.PreferenceWithSummaryAndValue
import io.realm.Realm
import okhttp3.OkHttpClient
import rx.functions.Action1
import java.util.Date
import javax.inject.Inject

/**
 * The fragment is both the click listener for its preferences and the update-check listener, so
 * clicks and firmware results both return to this instance.
 */
class SettingsFragment: BasePreferenceFragment(), Preference.OnPreferenceClickListener, UpdateChecker.UpdateCheckListener {

    /**
     * Filled by injectDependencies through the app component; the event fields are read in
     * onActivityCreated and onPreferenceClick, and okhttpClient is passed to UpdateChecker.
     */
    @Inject protected lateinit var okhttpClient: OkHttpClient
    @Inject protected lateinit var cameraEvent: ActionState
    @Inject protected lateinit var editTextDialogEvent: ResultState
    @Inject protected lateinit var changePasswordEvent: LabelState
    @Inject protected lateinit var dialogEvent: StringPairState
    /**
     * Both start empty, and the summary updaters skip empty values, so a blank value never
     * replaces a shown summary.
     */
    private var loginSsid = ""
    private var password = ""
    /**
     * Assigned in onCreatePreferences and later dereferenced with !!, so every key must resolve
     * before settings load or clicks arrive.
     */
    private var ssidLoginPreference: PreferenceWithSummaryAndValue? = null
    private var ssidPasswordPreference: PreferenceWithSummaryAndValue? = null
    private var alertBatteryPreference: SwitchPreferenceCompat? = null
    private var alertDisconnectPreference: SwitchPreferenceCompat? = null
    private var resetPreference: Preference? = null
    private var checkFirmwarePreference: Preference? = null

    override fun getName(applicationContext: Context): String = applicationContext.getString(R.string.settings_item_cog_title)

    override fun getPreferencesXmlRes() = R.xml.settings

    override fun injectDependencies() {
        context.getAppComponent().inject(this)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        // Each cast throws if the preference XML declares a different type under that key.
        resetPreference = findPreference(getString(R.string.key_reset))
        resetPreference!!.onPreferenceClickListener = this
        ssidLoginPreference = findPreference(getString(R.string.key_ssid_login)) as PreferenceWithSummaryAndValue
        ssidLoginPreference!!.onPreferenceClickListener = this
        ssidPasswordPreference = findPreference(getString(R.string.key_ssid_password)) as PreferenceWithSummaryAndValue
        ssidPasswordPreference!!.onPreferenceClickListener = this
        checkFirmwarePreference = findPreference(getString(R.string.key_check_firmware))
        checkFirmwarePreference!!.onPreferenceClickListener = this
        alertBatteryPreference = findPreference(getString(R.string.key_alert_battery)) as SwitchPreferenceCompat
        alertBatteryPreference!!.onPreferenceClickListener = this
        val helpString = getString(R.string.alert_battery_help)
        // Formatting with no arguments turns any %% in the help text into a single %.
        alertBatteryPreference!!.summary = String.format(helpString)
        alertDisconnectPreference = findPreference(getString(R.string.key_alert_disconnect)) as SwitchPreferenceCompat
        alertDisconnectPreference!!.onPreferenceClickListener = this
        val helpString2 = getString(R.string.alert_disconnect_help)
        alertDisconnectPreference!!.summary = String.format(helpString2)
    }

    override fun onSettingsLoadComplete() {
        super.onSettingsLoadComplete()
        updateLoginSummary()
        updatePasswordSummary()
        // The firmware and reset entries are shown only when the store reports a remote address,
        // and hidden otherwise.
        if (settingsStore != null) {
            if (!settingsStore!!.hasRemoteAddress()) {
                checkFirmwarePreference!!.isVisible = false
                resetPreference!!.isVisible = false
            } else {
                if (!checkFirmwarePreference!!.isVisible) {
                    checkFirmwarePreference!!.isVisible = true
                }
                if (!resetPreference!!.isVisible) {
                    resetPreference!!.isVisible = true
                }
            }
            Babycamera.run {
                // use closes this Realm instance after the block, separately from the fragment's
                // own realm field.
                Realm.getDefaultInstance().use { realm ->
                    val camera = findCameraWithUid(realm, uid)
                    if (camera != null) {
                        val lastCheck = camera.dateLastCheckUpdate
                        // A stored time of 0 or less leaves the default summary; for example, a
                        // record never checked keeps the plain help text.
                        if (lastCheck > 0) {
                            val date = DateFormats.dateFormat().format(Date(lastCheck))
                            checkFirmwarePreference!!.summary = getString(R.string.check_firmware_update_help, date)
                        }
                    }
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Any message other than "reset" is passed with uid and ip to ActivityCheckFirmware, and
        // the current activity then finishes; events are ignored while detached.
        subscriptions.add(dialogEvent.first.asFlowable().subscribe(Action1<String> { message ->
            if (attached) {
                if (message == "reset") {
                    settingsStore!!.factoryResetCamera()
                } else {
                    if (activity != null) {
                        startActivity(ActivityCheckFirmware.newIntent(context, uid, ip, message))
                        activity.finish()
                    }
                }
            }
        }))
        // Password dialog results go to PasswordChangeListener, which stores and sends the new
        // value.
        subscriptions.add(changePasswordEvent.text.asFlowable().subscribe(PasswordChangeListener()))

        subscriptions.add(editTextDialogEvent.result.asFlowable().subscribe(Action1<Pair<Int, String>> { result ->
            if (attached) {
                // Id 0 is the one given to the SSID login dialog in onPreferenceClick, so results
                // from other text dialogs are ignored.
                if (result.first == 0) {
                    loginSsid = result.second!!
                    val key = getString(R.string.key_ssid_login)
                    // The local preference is written before the camera answers. The summary is
                    // refreshed only when the camera reports success.
                    preferenceManager.sharedPreferences.edit().putString(key, loginSsid).apply()
                    settingsStore!!.sendCommand(CameraHttpClient.buildParamUpdate(key, loginSsid), object: P2PEventListener {
                        override fun onSuccess(command: String?, response: String?) {
                            updateLoginSummary()
                        }

                        override fun onFailure(command: String?, code: Int, message: String?) {

                        }
                    })
                }
            }
        }))
    }

    /**
     * Caches the new password, writes it to the shared preferences and sends it to the camera; the
     * !! throws if the dialog emits null.
     */
    @Suppress("MemberVisibilityCanBePrivate") inner class PasswordChangeListener: Action1<String> {
        override fun call(t: String?) {
            password = t!!
            val key = getString(R.string.key_ssid_password)
            preferenceManager.sharedPreferences.edit().putString(key, password).apply()
            settingsStore!!.sendCommand(CameraHttpClient.buildParamUpdate(key, password), PasswordSaveCallback())
        }

    }

    // Reads the SSID login and password from the camera and stores them in the shared preferences.
    override fun fetchSettings() {
        // Runs only while attached and with a store; the preference writes are posted to the UI
        // thread with runOnUiThread.
        if (attached) {
            if (settingsStore != null) {
                val loginKey = getString(R.string.key_ssid_login)
                val passwordKey = getString(R.string.key_ssid_password)
                val login = settingsStore!!.getSetting(loginKey)
                val password = settingsStore!!.getSetting(passwordKey)
                if (activity != null) {
                    loginSsid = login
                    // The local password shadows the field here, hence the explicit this.
                    this.password = password
                    activity.runOnUiThread {
                        preferenceManager.sharedPreferences.edit().putString(loginKey, loginSsid).apply()
                        preferenceManager.sharedPreferences.edit().putString(passwordKey, this.password).apply()
                    }
                }
            }
        }
    }

    /**
     * Preferences are matched by identity; a handled click returns true, while
     * alertDisconnectPreference and any click while detached return false.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        if (attached) {
            if (preference === checkFirmwarePreference) {
                // Passing this as listener routes the result back to onUpdateCheckResult.
                UpdateChecker.checkForUpdate(okhttpClient, null, settingsStore, activity, activity.supportFragmentManager, false, this)
                return true
            }
            if (preference === resetPreference) {
                val message = getString(R.string.reset_factory_dialog_message)
                val title = getString(R.string.factory_reset)
                // The "reset" id is the same string the dialogEvent handler compares against
                // before calling factoryResetCamera.
                DialogHelper.showDialog(DialogFragmentBuilder("reset", false, message, title).build(), childFragmentManager, "resetdialog")
                return true
            }
            if (preference === ssidLoginPreference) {
                val currentValue = preference.sharedPreferences.getString(preference.getKey(), "")
                val message = getString(R.string.name_ssid)
                // Id 0 pairs with the check in the text dialog handler; the current stored value
                // prefills the field.
                val dialogFragment = TextInputDialogFragmentBuilder(Pair(0, currentValue), false, "", message).build()
                DialogHelper.showDialog(dialogFragment, childFragmentManager, "edittext")
                return true
            } else if (preference === ssidPasswordPreference) {
                val dialogFragment = PasswordDialogFragmentBuilder().setOldPassword(preference.sharedPreferences.getString(preference.getKey(), "")).build()
                DialogHelper.showDialog(dialogFragment, childFragmentManager, "changepass")
                return true
            } else if (preference === alertBatteryPreference) {
                // The battery switch emits its checked state as a Toggle on cameraEvent.
                cameraEvent.onNext(ActionState.Toggle(alertBatteryPreference!!.isChecked))
                return true
            }
        }
        return false
    }

    /**
     * A negative latestVersion skips the date update; for example, stored 5/5 with a report of 5
     * and 6 rewrites the record to 5/6 with a timestamp and then stamps the date again.
     */
    override fun onUpdateCheckResult(version: Int, latestVersion: Int) {
        val camera = Babycamera.findCameraWithUid(realm, uid)
        // The stored record is rewritten only when the camera exists, either reported version
        // differs from the stored one and the camera version is not -1.
        if (camera != null && (camera.versionCamera != version || camera.versionServer != latestVersion) && version != -1) {
            realm?.executeTransaction(UpdateVersionTransaction(camera, version, latestVersion))
        }
        if (latestVersion >= 0) {
            markFirmwareChecked()
        }
    }

    /**
     * Copies both versions onto the record and stamps the current time as the last check.
     */
    @Suppress("MemberVisibilityCanBePrivate") inner class UpdateVersionTransaction(private val camera: Babycamera, private val versionCamera: Int, private val versionServer: Int): Realm.Transaction {
        override fun execute(realm: Realm?) {
            camera.versionCamera = versionCamera
            camera.versionServer = versionServer
            camera.dateLastCheckUpdate = System.currentTimeMillis()
        }

    }

    /**
     * Stamps only the check time, leaving the stored versions as they are.
     */
    private fun markFirmwareChecked() {
        val camera = Babycamera.findCameraWithUid(realm, uid)
        if (camera != null) {
            realm?.executeTransaction(UpdateDateTransaction(camera))
        }
    }

    @Suppress("MemberVisibilityCanBePrivate") inner class UpdateDateTransaction(private val camera: Babycamera): Realm.Transaction {
        override fun execute(realm: Realm?) {
            camera.dateLastCheckUpdate = System.currentTimeMillis()
        }

    }

    /**
     * An empty password leaves the preference value unchanged.
     */
    private fun updatePasswordSummary() {
        if (!password.isEmpty()) {
            ssidPasswordPreference!!.setValue(password)
        }
    }

    /**
     * An empty login leaves the preference value unchanged.
     */
    private fun updateLoginSummary() {
        if (!loginSsid.isEmpty()) {
            ssidLoginPreference!!.setValue(loginSsid)
        }
    }

    /**
     * After the camera accepts the password, the summary, the store's password and the Realm
     * camera record are all set to the cached value; the Realm instance is opened for this
     * callback and closed afterwards.
     */
    @Suppress("MemberVisibilityCanBePrivate") inner class PasswordSaveCallback: P2PEventListener {
        override fun onSuccess(command: String?, response: String?) {
            updatePasswordSummary()
            settingsStore?.password = password
            Babycamera.run {
                Realm.getDefaultInstance().use { realm ->
                    val camera = findCameraWithUid(realm, uid)
                    camera?.let { realm.executeTransaction(PasswordSaveTransaction(camera)) }
                }
            }
        }

        override fun onFailure(command: String?, code: Int, message: String?) {

        }

    }

    /**
     * Reads the fragment's password field when the transaction runs, not when it is built, so it
     * writes whatever value is cached at that moment.
     */
    @Suppress("MemberVisibilityCanBePrivate") inner class PasswordSaveTransaction(val camera: Babycamera): Realm.Transaction {
        override fun execute(realm: Realm?) {
            camera.password = password
        }

    }

}
