/*
 * Shows a camera's firmware version next to the server's and runs an over-the-air update, then
 * returns to the camera screen once the camera is reachable again. onCreate resolves a DP2PClient
 * from the uid and ip arguments. onActivityCreated loads the matching Babycamera from Realm and
 * fills the version views; it then either closes the screen, blocks updates off the LAN, or starts
 * an update from JSON passed in the arguments. The button runs UpdateChecker, whose result arrives
 * in onUpdateCheckResult and is written back to Realm. showUpdateInfo sends the update on an
 * AsyncTask and then starts two 10 s tickers that share elapsedMinutes and connectionLost; once
 * the camera drops off and comes back, scheduleFinish relaunches the camera screen.
 */
package com.belmerex.mbccommon.settings

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.belmerex.core.flags.BaseFragment
import com.belmerex.core.util.executeParallel
import com.belmerex.core.util.getFragmentContext
import com.belmerex.mbccommon.MbcApplication
import com.belmerex.mbccommon.R
import com.belmerex.mbccommon.connection.ClientRegistry
import com.belmerex.mbccommon.event.StringPairState
import com.belmerex.mbccommon.helpers.CameraHttpClient
import com.belmerex.mbccommon.helpers.DateFormats
import com.belmerex.mbccommon.helpers.PrefKeys
import com.belmerex.mbccommon.helpers.UpdateChecker
import com.belmerex.mbccommon.model.Babycamera
import com.belmerex.mbccommon.model.UpdateInfo
import com.belmerex.mbccommon.inject.getAppComponent
import com.belmerex.mbccommon.p2p.DP2PClient
import com.google.gson.Gson
import kotlinx.android.synthetic.main.fragment_check_firmware.*
import okhttp3.OkHttpClient
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import timber.log.Timber
import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class FirmwareCheckFragment : BaseFragment(), View.OnClickListener, UpdateChecker.UpdateCheckListener {

    @Inject
    protected lateinit var okHttpClient: OkHttpClient
    @Inject
    protected lateinit var dialogEvent: StringPairState

    /**
     * Set in onActivityCreated only when a connection exists; refreshUi and the update-result
     * callback read it, so it must be assigned before they run.
     */
    private lateinit var camera: Babycamera
    private var cameraConnection: DP2PClient? = null
    /**
     * Set true by the update watcher the first time the camera's LAN IP check fails; a later
     * passing check with this flag set triggers scheduleFinish.
     */
    private var connectionLost: Boolean = false
    /**
     * Counts watcher ticks, one per 10 s, from 0 at update start; the progress ticker shows it as
     * the bar position, so 24 ticks fill a bar of max 24.
     */
    private var elapsedMinutes: Int = 0
    protected var uid = ""
    protected var ip = ""
    /**
     * Holds the update tickers; onStop and scheduleFinish clear it, and clear() leaves the
     * composite usable for a later update, unlike unsubscribe().
     */
    override var subscriptions = CompositeSubscription()

    override fun getLayoutResId(): Int {
        return R.layout.fragment_check_firmware
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = arguments
        if (bundle != null) {
            // Both keys must be present when arguments exist, or the !! throws; without arguments
            // cameraConnection stays null and onActivityCreated closes the screen.
            uid = bundle.getString(PrefKeys.uidKey)!!
            ip = bundle.getString(PrefKeys.ipKey)!!
            cameraConnection = ClientRegistry.getClientOrCreate(context!!, uid, ip)
        }
    }

    override fun injectDependencies() {
        getFragmentContext().getAppComponent().inject(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (cameraConnection != null) {
            // A uid with no stored camera closes the activity before any view is wired.
            val babycamera = Babycamera.findCameraWithUid(getRealm()!!, uid)
            if (babycamera == null) {
                activity!!.finish()
                return
            }
            camera = babycamera

        }

        // The camera is only loaded when a connection exists
        if (cameraConnection != null) {
            refreshUi()
        }

        buttonUpdate.setOnClickListener(this)
        // Confirming the update dialog opened by this screen's button sends the update's JSON.
        fragmentSubscriptions().add(dialogEvent.first.asFlowable().subscribe(Action1<String> { json ->
            showUpdateInfo(Gson().fromJson(json, UpdateInfo::class.java))
        }))
        if (cameraConnection == null && activity != null) {
            Toast.makeText(activity, R.string.camera_error_get_settings, Toast.LENGTH_SHORT).show()
            activity!!.finish()
        } else {
            // Off the LAN the button stays disabled and any update passed in the arguments is not
            // started.
            if (!cameraConnection!!.isLanIpValid) {
                buttonUpdate.isEnabled = false
                val string = getString(R.string.please_connect_in_lan)
                Toast.makeText(activity, string, Toast.LENGTH_SHORT).show()
            } else {
                val bundle = arguments
                // An update JSON in the arguments starts the update straight away, without the
                // button.
                if (bundle != null && bundle.containsKey(PrefKeys.updateInfoKey)) {
                    val string = bundle.getString(PrefKeys.updateInfoKey)
                    try {
                        val updateInfo = Gson().fromJson(string, UpdateInfo::class.java)
                        showUpdateInfo(updateInfo)
                    } catch (e: IllegalStateException) {
                        // A parse failure raising IllegalStateException records the raw string
                        // under "updatecontent", logs it and closes the screen.
                        Crashlytics.setString("updatecontent", string)
                        Timber.e(e)
                        activity!!.finish()
                    }

                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Stops both update tickers when the screen leaves the foreground, so an update in
        // progress is no longer tracked.
        subscriptions.clear()
    }

    override fun onClick(view: View) {
        if (view == buttonUpdate) {
            // The determinate bar is hidden while the check runs with the indeterminate one; the
            // button stays disabled until onUpdateCheckResult re-enables it.
            progressBar!!.visibility = View.INVISIBLE
            UpdateChecker.checkForUpdate(okHttpClient, progressBarIndeterminate, cameraConnection, activity!!, activity!!.supportFragmentManager, true, this)
            buttonUpdate.isEnabled = false
        }
    }

    override fun onUpdateCheckResult(versionCamera: Int, versionServer: Int) {
        // A value of -1 in either version leaves the stored camera unchanged; otherwise a change in
        // either one is stored. The UI refresh and button re-enable below run in every case.
        if (versionServer != -1 && versionCamera != -1 && (camera.versionServer != versionServer || camera.versionCamera != versionCamera)) {
            getRealm()?.executeTransaction {
                camera.versionCamera = versionCamera
                camera.versionServer = versionServer
                // The check time is stamped only when a version changes, so refreshUi shows when
                // the stored versions last changed.
                camera.dateLastCheckUpdate = System.currentTimeMillis()
            }
            showVersionStatus(camera.versionServer)
        }
        refreshUi()
        buttonUpdate.isEnabled = true
    }

    private fun refreshUi() {
        // A zero timestamp means no check was ever stored, and the previous text stays.
        if (camera.dateLastCheckUpdate > 0) {
            val text = DateFormats.dateFormat().format(Date(camera.dateLastCheckUpdate))
            textViewLastUpdate.text = text
        }
        showVersionStatus(camera.versionServer)
    }

    fun setConnectionLost(connectionLost: Boolean) {
        this.connectionLost = connectionLost
    }

    fun isConnectionLost(): Boolean {
        return connectionLost
    }

    fun setElapsedMinutes(elapsedMinutes: Int) {
        this.elapsedMinutes = elapsedMinutes
    }

    fun getElapsedMinutes(): Int {
        return elapsedMinutes
    }

    fun showUpdateInfo(update: UpdateInfo?) {
        textViewMessage.setText(R.string.update_in_progress)
        if (update == null) {
            Toast.makeText(context, R.string.cant_get_server_response, Toast.LENGTH_LONG).show()
        } else {
            progressBarIndeterminate.visibility = View.INVISIBLE
            progressBar.visibility = View.VISIBLE
            progressBar.isIndeterminate = false
            // With the normal 240 s interval and 10 s ticks the bar has 240 / 10 = 24 steps.
            progressBar.max = checkIntervalSeconds / tickSeconds
            Timber.d("startUpdate setmax " + checkIntervalSeconds / tickSeconds)
            progressBar.progress = 0
            // Starts the estimate at 240 / 60 = 4 min.
            showEstimatedTime(checkIntervalSeconds / 60)
            buttonUpdate.isEnabled = false
            elapsedMinutes = 0
            object : AsyncTask<Void, Void, String>() {
                protected override fun doInBackground(vararg args: Void): String {
                    var response = ""
                    // With debug mode on, or with no camera IP, nothing is sent and the response
                    // stays empty, but monitoring still starts in onPostExecute.
                    if (!isDebugMode) {
                        cameraConnection?.IP?.let {
                            response = CameraHttpClient.sendOtaUpdate(update, it)
                        }
                    }
                    Timber.d("doInBackground $response")
                    return response
                }

                protected override fun onPostExecute(result: String) {
                    super.onPostExecute(result)
                    val start = Date()
                    // Watches the camera connection until it comes back after the update
                    subscriptions.add(Observable.interval(0L, tickSeconds.toLong(), TimeUnit.SECONDS, Schedulers.io()).asObservable().subscribe(Action1<Long> {
                        // Each tick, a failing LAN check marks the connection lost, and a passing
                        // check after that hands off to scheduleFinish, so a camera that never
                        // drops off never finishes.
                        if (cameraConnection != null) {
                            elapsedMinutes++
                            val reachable = cameraConnection!!.isLanIpValid
                            if (!reachable) {
                                setConnectionLost(true)
                            } else if (isConnectionLost()) {
                                scheduleFinish()
                            }
                            // Counts whole minutes since start. For example, 90 s after start
                            // gives 1, which shows 4 - 1 = 3 min. Dropped with the view.
                            fragmentSubscriptions().add(Observable.fromCallable(Callable<Int> {
                                ((Date().time - start.time) / 1000 / 60).toInt()
                            }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(Action1<Int> { elapsed ->
                                showEstimatedTime(checkIntervalSeconds / 60 - elapsed)
                            }))
                            Timber.d("run reachable $reachable connectionLost ${isConnectionLost()} elapsed $elapsedMinutes")
                        } else {
                            subscriptions.clear()
                        }
                    }))
                    // Advances the progress bar on every tick
                    subscriptions.add(Observable.interval(0L, tickSeconds.toLong(), TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(Action1<Long> {
                        // Values above the bar's max are skipped, so with max 24 the bar stays
                        // full from the 25th tick on.
                        if (elapsedMinutes <= (progressBar?.max ?: 100)) {
                            progressBar?.progress = elapsedMinutes
                        }}, UpdateErrorLogger))
                }
            }.executeParallel(*arrayOf<Void>())
        }
    }

    private fun scheduleFinish() {
        // Runs only while the camera is reachable; clearing subscriptions stops both tickers so
        // the watcher stops calling this.
        if (isReachable()) {
            subscriptions.clear()
            // Both steps are dropped with the view, so a screen left meanwhile is not touched.
            fragmentSubscriptions().add(Observable.timer(0L, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(Action1<Long> {
                if (isReachable()) {
                    textViewMessage.text = this@FirmwareCheckFragment.getString(R.string.update_success)
                }}))
            fragmentSubscriptions().add(Observable.timer(2L, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(Action1<Long> {
                // The relaunch waits 2 s after the success text and is skipped if the camera is
                // unreachable by then.
                if (isReachable()) {
                    val intent: Intent
                    if (!TextUtils.isEmpty(ip)) {
                        val application = getFragmentContext() as MbcApplication<*>
                        // The intent is built from uid by the application's router whether or not
                        // ip is set.
                        intent = application.router.buildIntent(context!!, uid)

                    } else {
                        val application = getFragmentContext() as MbcApplication<*>
                        intent = application.router.buildIntent(context!!, uid)
                    }
                    activity!!.finish()
                    startActivity(intent)
                }
            }))
        }
    }

    /**
     * False when there is no connection as well as when the LAN IP check fails.
     */
    private fun isReachable() = cameraConnection?.isLanIpValid == true

    private fun showEstimatedTime(remainingMin: Int) {
        // Shows the in-progress text, a no-reboot notice and the estimate on three lines;
        // remainingMin is printed unchanged, for example -1 min at 5 min elapsed.
        textViewMessage.text = "${getString(R.string.update_in_progress)}\n ${getString(R.string.update_no_reboot)}\n ${getString(R.string.update_estimate, "$remainingMin min")}"

    }

    private fun showVersionStatus(serverVersion: Int) {
        textViewCurrentVersion.text = camera.versionCamera.toString()
        // Compares the stored versions, not the parameter: camera 5 and server 7 shows the
        // new-version line with "7" and the update button text, while equal versions hide it.
        if (camera.versionCamera < camera.versionServer) {

            textViewNewUpdate.visibility = View.VISIBLE
            textViewNewUpdate.text = this@FirmwareCheckFragment.getString(R.string.ecran_maj_firmware_new_version_available, serverVersion.toString())
            buttonUpdate?.text = this@FirmwareCheckFragment.getString(R.string.check_firmware_update)
        } else {
            textViewNewUpdate.visibility = View.GONE
            buttonUpdate?.text = this@FirmwareCheckFragment.getString(R.string.ecran_maj_firmware_check_new_version_available)
        }
    }

    companion object {
        private val DEBUG_MODE = false
        private val checkIntervalSeconds: Int
            get() = CHECK_INTERVAL_SECONDS

        /**
         * Fixed at class load: 240 s normally, 120 s in debug mode; this value sets both the bar
         * length and the starting estimate.
         */
        private val CHECK_INTERVAL_SECONDS = if (isDebugMode) 120 else 240
        private val tickSeconds: Int
            get() = 10

        private val isDebugMode: Boolean
            get() = DEBUG_MODE
    }
}
