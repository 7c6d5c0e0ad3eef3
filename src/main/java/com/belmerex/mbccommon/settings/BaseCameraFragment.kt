/*
 * Base fragment for a camera screen that reacts to a peer-to-peer client's event streams on the
 * main thread. subscribeStreams builds a fresh CompositeSubscription and hooks four streams:
 * decoded frames refresh the camera layout; a lost connection may play an alert, then shows a
 * toast, stops background audio and finishes the activity; the first decoded frame may run a
 * one-time pinch hint; temperature readings, throttled to one per second, are written to a text
 * view. onDestroyView releases these subscriptions, so subscribeStreams has to run again for each
 * new view. Subclasses supply the camera layout and the update hook, and isCameraReady gates most
 * handlers.
 */
package com.belmerex.mbccommon.settings

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v7.preference.PreferenceManager
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.belmerex.core.flags.BaseFragment
import com.belmerex.mbccommon.R
import com.belmerex.mbccommon.activity.CameraDetailActivity
import com.belmerex.mbccommon.event.SettingsState
import com.belmerex.mbccommon.helpers.PrefsHelper
import com.belmerex.mbccommon.inject.getAppComponent
import com.belmerex.mbccommon.model.Babycamera
import com.belmerex.mbccommon.p2p.DP2PClient
import com.belmerex.mbccommon.service.BackgroundAudioService
import com.belmerex.mbccommon.view.CameraLayout
import com.belmerex.mbccommon.view.CameraView
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.subscriptions.CompositeSubscription
import timber.log.Timber
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.inject.Inject

abstract class BaseCameraFragment : ContextNameProvider, BaseFragment() {

    /**
     * The cast runs on every access, so it throws if the fragment is detached or hosted by any
     * other activity type.
     */
    protected val cameraActivity get() = activity as CameraDetailActivity

    @Inject lateinit var dp2pClient : DP2PClient
    @Inject lateinit var cameraController : SettingsState

    /**
     * Refreshed from the display metrics in onActivityCreated and again on each configuration
     * change.
     */
    private var displayWidth: Int = 0
    private var displayHeight: Int = 0

    protected var helpShown = false
    /**
     * Float.MIN_VALUE works as the "nothing drawn yet" marker for showTemperature's change check.
     */
    private var lastTemperature = Float.MIN_VALUE

    private val rect = Rect()

    /**
     * Replaced by subscribeStreams, so subclasses holding a reference must read it again after
     * each subscribe.
     */
    override var subscriptions : CompositeSubscription = CompositeSubscription()
    /**
     * A CompositeSubscription that has been unsubscribed cannot take new subscriptions in RxJava 1
     * (anything added is unsubscribed at once), which is why subscribeStreams creates a new one
     * instead of reusing this one.
     */
    protected fun releaseSubscriptions() {
        subscriptions.clear()
        subscriptions.unsubscribe()
    }

    override fun injectDependencies() {
        (context.getAppComponent()).inject(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        displayWidth = resources.displayMetrics.widthPixels
        displayHeight = resources.displayMetrics.heightPixels
    }

    /**
     * Releasing here stops the handlers from touching a view that no longer exists.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        releaseSubscriptions()
    }

    protected open fun subscribeStreams() {
        subscriptions = CompositeSubscription()
        // The view is new, so its temperature text is filled by the next reading.
        lastTemperature = Float.MIN_VALUE
        subscriptions.add(
                dp2pClient.dp2pEvent.frameDecoded.asFlowable().observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Action1<Int> {
                            // Frames that arrive before the camera is ready are dropped, not
                            // queued.
                            if (!isCameraReady()) return@Action1
                            refreshCameraView()
                        }))

        subscriptions.add(
                dp2pClient.dp2pEvent.connectionLost.asFlowable().observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Action1<String> {
                            if (isCameraReady()) {
                                // if disconnect
                                val sp = PreferenceManager.getDefaultSharedPreferences(context)
                                // The alert sound plays only when the preference is set; it
                                // defaults to off.
                                if (sp.getBoolean(getString(R.string.key_alert_disconnect), false)) {
                                    val mp = MediaPlayer()
                                    // The player releases itself once the clip ends, so nothing
                                    // else holds a reference to it.
                                    mp.setOnCompletionListener { it.release() }
                                    // If the raw resource cannot be opened, the whole handler
                                    // returns here, and the toast, service stop and finish below
                                    // are skipped as well.
                                    val afd = context.resources.openRawResourceFd(R.raw.deco)
                                            ?: return@Action1

                                    try {
                                        mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                                        afd.close()
                                        mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION)
                                        // prepare() blocks until the clip is ready. On IOException
                                        // the error is only logged and the player released, and the
                                        // toast and finish still run.
                                        mp.prepare()
                                        mp.start()
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                        mp.release()
                                    }

                                }

                                val babycamera = Babycamera.findCameraWithUid(cameras(), dp2pClient.uid)
                                // The literal text "(%s)" is replaced; String.format is not used,
                                // so no other placeholders in the string are filled.
                                val text = getString(R.string.camera_error_text)
                                        .replace("(%s)",
                                                ((babycamera?.name)
                                                        ?: getString(R.string.generic_my_babycamera)))
                                Toast.makeText(context,
                                        text,
                                        Toast.LENGTH_LONG).show()
                                // The stop intent is sent before finish so background audio does
                                // not keep playing after the screen closes.
                                activity.startService(
                                        BackgroundAudioService.createStopIntent(context))
                                activity.finish()
                            }
                        }))

        // PinchStateListener ignores the Int it receives and decides only from preferences and
        // camera state.
        subscriptions.add(
                dp2pClient.dp2pEvent.firstFrameDecoded.asFlowable().observeOn(AndroidSchedulers.mainThread())
                        .subscribe(PinchStateListener()))

        // throttleFirst passes the first reading in each one-second window; readings at 0.0 s, 0.4
        // s and 1.1 s deliver only 0.0 s and 1.1 s.
        subscriptions.add(
                dp2pClient.dp2pEvent.temperature.asFlowable().throttleFirst(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Action1<Float> { temperature -> showTemperature(temperature) }))
    }

    private fun showTemperature(temperature: Float) {
        if (!isCameraReady()) return

        val mTextViewTemperature = view?.findViewById<TextView>(R.id.mTextViewTemperature)
                ?: return

        var s: String
        val celsius = getString(R.string.celsius)
        // Any stored unit other than the exact Celsius string, including a missing key read as the
        // default, is taken as Celsius only when it matches; everything else is shown in
        // Fahrenheit.
        val isCelsius = (PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(getString(R.string.key_temp_unit), celsius) == celsius)
        val showTemp = PreferenceManager
                .getDefaultSharedPreferences(activity)
                .getBoolean(getString(R.string.key_temp_display), true)
        if (showTemp) {
            // The text is rewritten only when the reading differs from the last one drawn.
            // Turning the display off forgets that reading, so the next one shows again.
            if (lastTemperature != temperature) {
                lastTemperature = temperature
                if (isCelsius) {
                    // A reading of 21.6 rounds to 22 and becomes "22" followed by the Celsius
                    // suffix.
                    s = Math.round(temperature).toString() + celsius
                } else {
                    // °F = °C × 9/5 + 32
                    val fahr = (temperature * 1.8f) + 32
                    // A reading of 21.6 gives 21.6 × 1.8 + 32 = 70.88, which rounds to "71°F".
                    s = String.format("%d\u00B0F", Math.round(fahr))
                }
                // The view is made visible only while helpShown is false. Otherwise its
                // current visibility is kept.
                if (!helpShown) {
                    mTextViewTemperature.visibility =
                            View.VISIBLE
                }
                mTextViewTemperature.text = s
            }
        } else {
            mTextViewTemperature.visibility =
                    View.INVISIBLE
            lastTemperature = Float.MIN_VALUE
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Timber.d("onConfigurationChanged")
        displayWidth = resources.displayMetrics.widthPixels
        displayHeight = resources.displayMetrics.heightPixels
    }

    /**
     * Slides the view along the X axis to barSize over 300 ms and hides it when the animation
     * ends; on older platforms it is hidden at once.
     */
    protected fun animateHideUp(view: View, barSize: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ViewCompat.animate(view).setDuration(300).translationX(barSize.toFloat())
                    .withEndAction(HideViewRunnable(view))
        } else {
            view.visibility = View.INVISIBLE
        }
    }

    /**
     * Same as animateHideUp but on the Y axis; translationY sets an absolute offset, so barSize is
     * the end position, not a distance.
     */
    protected fun animateHideDown(view: View, barSize: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ViewCompat.animate(view).setDuration(300).translationY(barSize.toFloat())
                    .withEndAction(HideViewAfterAnimRunnable(view))
        } else {
            view.visibility = View.INVISIBLE
        }
    }

    /**
     * The view becomes visible when the slide starts, so it is seen moving to the barSize offset.
     */
    protected fun animateShowDown(view: View, barSize: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ViewCompat.animate(view).setDuration(300).translationY(barSize.toFloat()).withStartAction(ShowViewAfterAnimRunnable(view))
        } else {
            view.visibility = View.VISIBLE
        }
    }

    /**
     * barSize is the absolute X translation the view ends at, so callers showing a bar normally
     * pass its resting offset.
     */
    protected fun animateShowUp(view: View, barSize: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ViewCompat.animate(view).setDuration(300).translationX(barSize.toFloat()).withStartAction(ShowViewRunnable(view))
        } else {
            view.visibility = View.VISIBLE
        }
    }

    /**
     * These four runnables only set visibility; the two hide classes behave the same, as do the
     * two show classes.
     */
    class HideViewRunnable internal constructor(private val view: View) : Runnable {
        override fun run() {
            view.visibility = View.INVISIBLE
        }
    }

    class HideViewAfterAnimRunnable internal constructor(private val view: View) : Runnable {
        override fun run() {
            view.visibility = View.INVISIBLE
        }
    }

    class ShowViewRunnable internal constructor(private val view: View) : Runnable {
        override fun run() {
            view.visibility = View.VISIBLE
        }
    }

    class ShowViewAfterAnimRunnable internal constructor(private val view: View) : Runnable {
        override fun run() {
            view.visibility = View.VISIBLE
        }
    }

    /**
     * Runs the pinch hint once: scale the camera view up to 1.15 with the hint image fading in,
     * then hand off to PinchAnimationRunnable.
     */
    inner class PinchStateListener : Action1<Int> {
        override fun call(newState: Int) {
            val context = context
            if (PrefsHelper.shouldShowPinch(context)) {
                if (isCameraReady()) {
                    getCameraLayout()?.getCameraView()?.let { view ->
                        ViewCompat.animate(view)
                                .scaleX(1.15f).scaleY(1.15f)
                                .setDuration(800)
                                .withStartAction(PinchInRunnable())
                                .withEndAction(PinchAnimationRunnable(view))
                    }
                }
                // The hint is marked as shown even when the camera was not ready and no animation
                // ran, so in that case it never appears.
                PrefsHelper.setPinchShown(context)
            }
        }

        inner class PinchInRunnable : Runnable {
            override fun run() {
                // Each step looks the hint image up again from the fragment's current view; the
                // check guards against a missing view or image.
                if (view?.findViewById<ImageView>(R.id.mImageViewPinch) != null) {
                    view?.findViewById<ImageView>(R.id.mImageViewPinch)!!.setImageResource(R.drawable.pinch_out_resgen)
                    view?.findViewById<ImageView>(R.id.mImageViewPinch)!!.visibility = View.VISIBLE
                    ViewCompat.animate(view?.findViewById<ImageView>(R.id.mImageViewPinch)!!).alpha(1f).setDuration(200)
                }
            }
        }

        /**
         * Scales the captured camera view down to 0.85 over 800 ms with the pinch-in image, then
         * back to 1.0 over 400 ms with the pinch-out image, then fades the hint out over 200 ms
         * and sets it GONE. The steps run only while the layout still has a camera view.
         */
        inner class PinchAnimationRunnable(private val cameraView: CameraView) : Runnable {
            override fun run() {
                getCameraLayout()?.getCameraView()?.let { view ->
                    ViewCompat.animate(cameraView)
                            .scaleX(0.85f).scaleY(0.85f)
                            .setDuration(800)
                            .withStartAction(Runnable {
                                val views = this@BaseCameraFragment.view?.findViewById<ImageView>(R.id.mImageViewPinch)
                                views?.setImageResource(R.drawable.pinch_in_resgen)
                            })
                            .withEndAction(Runnable {
                                getCameraLayout()?.getCameraView()?.let { view ->
                                    ViewCompat.animate(view).scaleX(1.0f).scaleY(1.0f)
                                            .withStartAction(Runnable {
                                                val views = this@BaseCameraFragment.view?.findViewById<ImageView>(R.id.mImageViewPinch)
                                                views?.setImageResource(R.drawable.pinch_out_resgen)
                                            })
                                            .withEndAction(Runnable {
                                                val views =
                                                        this@BaseCameraFragment.view?.findViewById<ImageView>(R.id.mImageViewPinch)
                                                if (views != null) {
                                                    ViewCompat.animate(views)
                                                            .alpha(0f).setDuration(200)
                                                            .withEndAction(Runnable {
                                                                val view =
                                                                        this@BaseCameraFragment.view?.findViewById<ImageView>(R.id.mImageViewPinch)
                                                                view?.visibility = View.GONE
                                                            })
                                                }
                                            })
                                            .setDuration(400)
                                }
                            })
                } 
            }
        }

    }

    /**
     * Camera lifecycle hooks; the defaults do nothing, so subclasses override only the ones they
     * need.
     */
    open fun onCameraResume() {}
    open fun onCameraPause() {}

    open fun onCameraStart() {}
    open fun onCameraStop() {}

    /**
     * Called by refreshCameraView after orientation is applied, on every decoded frame once the
     * camera is ready.
     */
    protected abstract fun onCameraViewUpdated()

    abstract fun getCameraLayout(): CameraLayout?

    protected var cameraUid = ""
    protected var cameraTitle = ""

    /**
     * Orientation is applied to the layout first so that onCameraViewUpdated sees the layout
     * already arranged for the current configuration.
     */
    protected fun refreshCameraView() {
        if (!isCameraReady()) return

        Timber.d("updateCameraView")

        getCameraLayout()?.applyOrientation(resources.configuration.orientation)
        onCameraViewUpdated()
    }

    /**
     * Prefers the saved camera's name, then the raw uid when no saved camera matches, and the
     * generic name when no uid is set.
     */
    override fun getName(applicationContext: Context): String {
        return if (!TextUtils.isEmpty(cameraUid)) {
            (Babycamera.findCameraWithUid(cameras(), cameraUid)?.name ?: cameraUid)
        } else {
            getString(R.string.generic_my_babycamera)
        }
    }

}
