package com.belmerex.mbccommon.settings

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.belmerex.mbccommon.R
import com.belmerex.mbccommon.activity.ActivityCheckFirmware
import com.belmerex.mbccommon.connection.ClientRegistry
import com.belmerex.mbccommon.dialog.TextInputDialogFragmentBuilder
import com.belmerex.mbccommon.dialog.PasswordDialogFragment
import com.belmerex.mbccommon.event.BooleanState
import com.belmerex.mbccommon.event.LabelState
import com.belmerex.mbccommon.event.ResultState
import com.belmerex.mbccommon.event.ScrollEvent
import com.belmerex.mbccommon.event.StringPairState
import com.belmerex.mbccommon.helpers.CameraHttpClient
import com.belmerex.mbccommon.helpers.DateFormats
import com.belmerex.mbccommon.helpers.DialogHelper
import com.belmerex.mbccommon.helpers.PhotoStorage
import com.belmerex.mbccommon.helpers.PrefKeys
import com.belmerex.mbccommon.helpers.PreviewCache
import com.belmerex.mbccommon.helpers.UpdateChecker
import com.belmerex.mbccommon.inject.getAppComponent
import com.belmerex.mbccommon.model.Babycamera
import com.belmerex.mbccommon.p2p.P2PEventListener
import com.belmerex.mbccommon.service.BackgroundAudioService
import com.belmerex.mbccommon.stream.AudioCaptureThread
import com.belmerex.mbccommon.stream.StreamMode
import com.belmerex.mbccommon.view.CameraControlView
import com.belmerex.mbccommon.view.CameraLayout
import okhttp3.OkHttpClient
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber
import java.io.FileOutputStream
import java.util.Date
import javax.inject.Inject

/**
 * The live camera screen: the camera given by the uid (and ip) arguments, with the control arc
 * (speaker, talk, lullaby, night light, record, photo, help), the mosaic button, the temperature
 * and the camera-area drag that folds the arc. Audio is played by BackgroundAudioService.
 */
class CameraDetailFragment : BaseCameraFragment(), UpdateChecker.UpdateCheckListener {

    @Inject lateinit var okHttpClient: OkHttpClient
    @Inject lateinit var dialogEvent: StringPairState
    @Inject lateinit var passwordEvent: ResultState
    @Inject lateinit var audioEvent: BooleanState
    @Inject lateinit var newPasswordEvent: LabelState

    private var cameraIp = ""
    private var talkThread: AudioCaptureThread? = null
    private var streamShown = false

    override fun getLayoutResId(): Int = R.layout.fragment_camera_detail

    override fun getCameraLayout(): CameraLayout? = view?.findViewById(R.id.cameraLayout)

    private fun getControlView(): CameraControlView? = view?.findViewById(R.id.mCameraControlView)

    override fun injectDependencies() {
        context.getAppComponent().inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cameraUid = arguments?.getString(PrefKeys.uidKey) ?: ""
        cameraIp = arguments?.getString(PrefKeys.ipKey) ?: ""
        dp2pClient = ClientRegistry.getClientOrCreate(context, cameraUid, cameraIp)
        // On the camera's own Wi-Fi a client made earlier (camera list) is pointed at its address.
        if (cameraIp.isNotEmpty()) dp2pClient.lanIp = cameraIp
        // A camera last shown in the mosaic (video only) gets its sound and events back.
        dp2pClient.setStreamMode(StreamMode.ALL)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        streamShown = false
        subscribeStreams()
        subscribeControls()
        getCameraLayout()?.setDP2PClient(dp2pClient)

        view?.findViewById<View>(R.id.mImageButtonMosaic)?.setOnClickListener { cameraActivity.showMosaic() }
        view?.findViewById<View>(R.id.mImageButtonHelp)?.setOnClickListener { getControlView()?.performHelpClick() }

        // A vertical drag on the arc folds it (down) or unfolds it (up); lifting the finger
        // settles it.
        val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                cameraController.settings.onNext(ScrollEvent(e1, distanceY))
                return true
            }
        })
        getControlView()?.setOnTouchListener { _, event ->
            val scrolled = detector.onTouchEvent(event)
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                cameraController.volume.onNext(0)
            }
            scrolled
        }
    }

    override fun onResume() {
        super.onResume()
        activity?.title = getName(context)
    }

    override fun onPause() {
        super.onPause()
        // The last picture becomes the camera's thumbnail in the camera list.
        getCameraLayout()?.getCameraView()?.getSnapshot()?.let { PreviewCache.savePreview(context, it, cameraUid) }
    }

    override fun onDestroyView() {
        stopTalk()
        super.onDestroyView()
    }

    private fun subscribeControls() {
        val controls = getControlView() ?: return
        subscriptions.add(controls.speakerClickeds.asFlowable().subscribe { on ->
            activity?.startService(if (on) BackgroundAudioService.createPlayIntent(context, cameraUid)
                                   else BackgroundAudioService.createPauseIntent(context))
        })
        subscriptions.add(controls.talkClickeds.asFlowable().subscribe { on -> if (on) startTalk() else stopTalk() })
        // The song toggle follows the camera's answer: kept when it answers, undone when it can't.
        subscriptions.add(controls.songClickeds.asFlowable().subscribe { on ->
            val answer = object : P2PEventListener {
                override fun onSuccess(command: String?, response: String?) = getControlView()?.applySongOverride(if (response.isNullOrEmpty()) !on else on) ?: Unit
                override fun onFailure(command: String?, code: Int, message: String?) = getControlView()?.applySongOverride(!on) ?: Unit
            }
            if (on) dp2pClient.playMP3(answer) else dp2pClient.stopMp3(answer)
        })
        // The toggle follows the state the camera reports, and is undone when the camera can't
        // answer.
        subscriptions.add(controls.lightClickeds.asFlowable().subscribe { on ->
            controls.setLightOverride(on)
            val answer = object : P2PEventListener {
                override fun onSuccess(command: String?, response: String?) = if (response.isNullOrEmpty()) undo() else Unit
                override fun onFailure(command: String?, code: Int, message: String?) = undo()
                fun undo() = getControlView()?.run { clearLightOverride(); applyLightOverride(!on) } ?: Unit
            }
            if (on) dp2pClient.turnLightOn(answer) else dp2pClient.turnLightOff(answer)
        })
        subscriptions.add(dp2pClient.dp2pEvent.lightState.asFlowable().observeOn(AndroidSchedulers.mainThread())
                .subscribe { on -> getControlView()?.applyLightOverride(on) })
        subscriptions.add(controls.recClickeds.asFlowable().subscribe { on ->
            if (on) {
                dp2pClient.startRecording(context)
            } else {
                dp2pClient.stopRecording(activity)
                showRecordTime(null)
            }
        })
        subscriptions.add(controls.recTimes.asFlowable().observeOn(AndroidSchedulers.mainThread())
                .subscribe { seconds -> showRecordTime(String.format("%02d:%02d", seconds / 60, seconds % 60)) })
        subscriptions.add(controls.helpClickeds.asFlowable().subscribe {
            // While the help overlay is up, the temperature and mosaic button are hidden.
            helpShown = !helpShown
            val visibility = if (helpShown) View.INVISIBLE else View.VISIBLE
            view?.findViewById<View>(R.id.mTextViewTemperature)?.visibility = visibility
            view?.findViewById<View>(R.id.mImageButtonMosaic)?.visibility = visibility
        })
        subscriptions.add(controls.photoClickeds.asFlowable().subscribe { takeSnapshot() })
        subscriptions.add(audioEvent.asFlowable().observeOn(AndroidSchedulers.mainThread())
                .subscribe { playing -> getControlView()?.setSpeakerButtonChecked(playing) })

        // A camera that refuses the stored password asks for another one, then reconnects.
        subscriptions.add(dp2pClient.dp2pEvent.connectionError.asFlowable().filter { it.count == wrongPassword }
                .observeOn(AndroidSchedulers.mainThread()).subscribe {
                    val dialog = TextInputDialogFragmentBuilder(Pair(0, dp2pClient.password), false,
                            "", getString(R.string.camera_invalid_password_dialog_message, cameraUid)).build()
                    DialogHelper.showDialog(dialog, childFragmentManager, "password")
                })
        subscriptions.add(passwordEvent.result.asFlowable().subscribe { result ->
            storePassword(result.second)
            dp2pClient.connect()
        })
        subscriptions.add(passwordEvent.code.asFlowable().subscribe { activity?.finish() })
        // A camera still on the default password is given the new one typed in (as when added).
        subscriptions.add(newPasswordEvent.text.asFlowable().subscribe { value ->
            dp2pClient.sendCommand(CameraHttpClient.buildParamUpdate(getString(R.string.key_ssid_password), value), object : P2PEventListener {
                override fun onSuccess(command: String?, response: String?) = storePassword(value)
            })
        })
        // The update dialog hands its UpdateInfo JSON to the firmware screen.
        subscriptions.add(dialogEvent.first.asFlowable().filter { it.startsWith("{") }.subscribe { json ->
            startActivity(ActivityCheckFirmware.newIntent(context, cameraUid, cameraIp, json))
        })
    }

    private fun storePassword(value: String) {
        dp2pClient.password = value
        cameras()?.executeTransaction { Babycamera.findCameraWithUid(it, cameraUid)?.password = value }
    }

    private fun showRecordTime(text: String?) {
        (activity as AppCompatActivity?)?.supportActionBar?.subtitle = text
    }

    private fun startTalk() {
        if (talkThread == null) {
            talkThread = AudioCaptureThread(dp2pClient).apply { start() }
        }
    }

    private fun stopTalk() {
        talkThread?.stopCapture()
        talkThread = null
    }

    private fun takeSnapshot() {
        val bitmap = getCameraLayout()?.getCameraView()?.getSnapshotDPIRelated() ?: return
        val appContext = context.applicationContext
        Observable.fromCallable {
            val name = DateFormats.shortTimestampFormat().format(Date())
            val file = PhotoStorage.getPhotoFile(name)
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            PhotoStorage.insertImageToMediaStore(appContext, name, file.absolutePath, System.currentTimeMillis())
        }.subscribeOn(rx.schedulers.Schedulers.io())
                .subscribe({ Timber.d("snapshot saved $it") }, { Timber.e(it) })
    }

    override fun onCameraViewUpdated() {
        if (streamShown) return
        streamShown = true
        // First picture: the speaker (on by default) starts playing, a camera on the default
        // password asks for a new one, and a firmware check runs when the last one is more than a
        // day old.
        getControlView()?.restoreSpeakerAndTalk()
        if (dp2pClient.password == defaultPassword) {
            DialogHelper.showDialog(PasswordDialogFragment(), childFragmentManager, "changepass")
        }
        val camera = Babycamera.findCameraWithUid(cameras(), cameraUid)
        if (camera != null && UpdateChecker.isUpdateCheckDue(camera.dateLastCheckUpdate)) {
            UpdateChecker.checkForUpdate(okHttpClient, null, dp2pClient, activity, childFragmentManager, false, this)
        }
    }

    override fun onUpdateCheckResult(iotVersionCode: Int, serverVersionCode: Int) {
        if (serverVersionCode < 0) return
        cameras()?.executeTransaction { realm ->
            Babycamera.findCameraWithUid(realm, cameraUid)?.dateLastCheckUpdate = System.currentTimeMillis()
        }
    }

    companion object {
        /** IOTC error for a wrong password, carried as the count of a connection-error Item. */
        const val wrongPassword = -20009
        const val defaultPassword = "12345678"
    }
}
