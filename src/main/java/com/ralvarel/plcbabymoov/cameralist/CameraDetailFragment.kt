/*
 * Opens a camera shared by link. The link from the arguments is decrypted into the camera id,
 * password, device id, share name, serial number and expiry. An unexpired link starts a background
 * request that registers the push token and redeems the share code. On success, a second
 * background task blocks on a latch for up to thirty seconds until gcmEvent delivers the answer,
 * then hands the connection client to the camera layout or shows a timeout or refusal dialog.
 * onActivityCreated sets the order: parsing comes first because the client is built from the
 * parsed id and password, and any dialogEvent emission closes the activity.
 */
package com.ralvarel.plcbabymoov.cameralist

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.injection.appComponent
import com.ralvarel.plcbabymoov.preferences.GcmTokenStore
import com.belmerex.core.util.getFragmentContext
import com.belmerex.mbccommon.connection.ClientRegistry
import com.belmerex.mbccommon.dialog.DialogFragmentBuilder
import com.belmerex.mbccommon.dialog.ProgressTask
import com.belmerex.mbccommon.event.FlagState
import com.belmerex.mbccommon.event.StringPairState
import com.belmerex.mbccommon.helpers.Crypto
import com.belmerex.mbccommon.helpers.DialogHelper
import com.belmerex.mbccommon.helpers.KeyValueParser
import com.belmerex.mbccommon.helpers.PrefKeys
import com.belmerex.mbccommon.helpers.ShareApi
import com.belmerex.mbccommon.service.BackgroundAudioService
import com.belmerex.mbccommon.settings.BaseCameraFragment
import com.belmerex.mbccommon.view.CameraLayout
import okhttp3.Response
import timber.log.Timber
import rx.android.schedulers.AndroidSchedulers
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class CameraDetailFragment : BaseCameraFragment() {

    @Inject
    lateinit var gcmEvent: FlagState

    @Inject
    lateinit var dialogEvent: StringPairState

    /**
     * Stays null when the link has no e= entry or its value fails to parse; only a parsed date
     * already in the past stops the request.
     */
    private var expiryDate: Date? = null
    /**
     * Written from each gcmEvent emission on the main thread and read when the wait task finishes;
     * stays false unless a positive answer arrived.
     */
    private var authenticated: Boolean = false
    // released when the answer to the share request arrives through gcmEvent
    private var answerLatch: CountDownLatch? = null

    /**
     * These five are filled from the decrypted link: a key seen twice keeps its last value, and a
     * missing key leaves the empty default.
     */
    private var password = ""
    private var shareData = ""
    private var deviceId = ""
    private var shareName = ""
    private var serialNumber = ""

    override fun getLayoutResId(): Int =
        R.layout.fragment_camera_detail

    override fun getCameraLayout(): CameraLayout? = view?.findViewById(R.id.cameraLayout) as CameraLayout?

    override fun injectDependencies() {
        context.appComponent.inject(this)
    }

    private fun parseShareData(){
        val array = arguments
        // With no arguments nothing happens at all, not even finishing the activity.
        if(array != null) {
            shareData = arguments.getString(PrefKeys.shareDataKey)

            if(!TextUtils.isEmpty(shareData)){
                // Both link prefixes are stripped so that only the encrypted payload reaches
                // Crypto.decrypt.
                shareData = shareData.replace(ShareApi.deepLinkPrefix, "")
                shareData = shareData.replace("opensharelink://p?", "")
                val decryptedData = Crypto.decrypt(shareData)
                // Splitting on & and dropping trailing empty pieces turns u=a&p=b& into two
                // entries; an empty piece in the middle is kept but matches no key.
                val sides = decryptedData.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // Keys are matched by prefix, and unknown ones are skipped.
                for (side in sides) {
                    if (side.startsWith("u=")) {
                        cameraUid = KeyValueParser.extractValue(side)
                    } else if (side.startsWith("p=")) {
                        password = KeyValueParser.extractValue(side)
                    } else if (side.startsWith("d=")) {
                        deviceId = KeyValueParser.extractValue(side)
                    } else if (side.startsWith("sname=")) {
                        shareName = KeyValueParser.extractValue(side)
                    } else if (side.startsWith("sno=")) {
                        serialNumber = KeyValueParser.extractValue(side)
                    } else if (side.startsWith("e=")) {
                        // Expects fourteen digits for year, month, day, hour, minute and second,
                        // read in the device's default time zone.
                        val formatter = SimpleDateFormat("yyyyMMddHHmmss")
                        try {
                            expiryDate = formatter.parse(KeyValueParser.extractValue(side))
                        } catch (e: ParseException) {
                            // A bad value is only logged, and expiryDate keeps its earlier value.
                            Timber.e(e)
                        }
                    }
                }

                val now = Date()
                // A link without a readable expiry is left to the server, which knows the share's end.
                if (expiryDate?.before(now) == true) {
                    val dialogFragment = DialogFragmentBuilder("", false, "", getString(R.string.partage_share_expired)).setShowCancel(false).build()
                    DialogHelper.showDialog(dialogFragment, childFragmentManager, "alert")
                } else {
                    requestShareAccess()
                }
            } else {
                // An empty link leaves nothing to open, so the host activity closes.
                activity.finish()
            }
        }
    }

    private fun requestShareAccess() {
        // Shows a progress dialog while running on the thread pool instead of the serial AsyncTask
        // queue.
        object : ProgressTask<Void, Void, Response>(activity, getString(R.string.partage_waiting_for_authentication), null, true) {
            override fun doInBackground(vararg params: Void): Response? {
                if (isFragmentAdded) {
                    val ctx = activityRef!!.get()!!.applicationContext
                    val token = GcmTokenStore.getToken(ctx)
                    // A missing or blank token skips both calls and returns null, which
                    // onPostExecute shows as the share request error.
                    if (!token.isNullOrBlank()) {
                        val response = ShareApi.registerPushSilently(cameraUid, token)
                        if (response != null && response.isSuccessful) {
                            // The code is redeemed only after registration succeeds; a failed
                            // registration falls through to null.
                            val redeemResponse = ShareApi.redeemShareCode(cameraUid, shareName, token, serialNumber)
                            // The body is closed before the response is handed back, because
                            // onPostExecute reads only its status.
                            redeemResponse?.body?.close()
                            return redeemResponse
                        }
                    }
                }
                return null
            }

            override fun onPostExecute(response: Response?) {
                super.onPostExecute(response)
                if (response != null && response.isSuccessful) {
                    // Success does not open the camera yet; access waits for the answer through
                    // gcmEvent.
                    waitForAuthorization()
                } else if (isFragmentAdded) {
                    val dialogFragment = DialogFragmentBuilder("", false, "", getString(R.string.partage_share_request_error)).setShowCancel(false).build()
                    DialogHelper.showDialog(dialogFragment, childFragmentManager, "alert")
                }
            }
        }.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun waitForAuthorization() {
        // The latch is created before the task starts, so the background wait and the gcmEvent
        // subscription count on the same one; each call replaces the previous latch.
        answerLatch = CountDownLatch(1)
        if (isFragmentAdded) {
            object : ProgressTask<Void, Void, Boolean>(activity, getString(R.string.partage_waiting_for_authentication), null, true) {
                override fun doInBackground(vararg params: Void): Boolean {
                    if (isFragmentAdded) {
                        try {
                            // await returns false after thirty seconds without countDown, so the
                            // task yields true for a timeout and false once an answer has come.
                            return !answerLatch!!.await(30, TimeUnit.SECONDS)
                        } catch (e: InterruptedException) {
                            Timber.e(e)
                        }
                    }
                    // An interruption or a detached fragment returns false, which falls through to
                    // the authenticated check below.
                    return false
                }

                override fun onPostExecute(timeout: Boolean?) {
                    super.onPostExecute(timeout)
                    if (isFragmentAdded) {
                        if (timeout == true) {
                            val dialogFragment = DialogFragmentBuilder("", false, "", getString(R.string.partage_no_answer_for_share_request)).setShowCancel(false).build()
                            DialogHelper.showDialog(dialogFragment, childFragmentManager, "noanswer")
                        } else if (authenticated) {
                            val cameraLayout = getCameraLayout()
                            // The client built in onActivityCreated, which carries the link's
                            // password, reaches the layout only after a positive answer.
                            cameraLayout?.setDP2PClient(dp2pClient)
                        } else {
                            val dialogFragment = DialogFragmentBuilder("", false, "", getString(R.string.partage_authentication_refused)).setShowCancel(false).build()
                            DialogHelper.showDialog(dialogFragment, childFragmentManager, "refusedauth")
                        }
                    }
                }
            }.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Must run before the client is fetched below because it sets cameraUid and password; its
        // network work is asynchronous, so the lines after it run before any answer arrives.
        parseShareData()
        Timber.d("onActivityCreated uid " + cameraUid)

        // hide controls
        view?.findViewById<View>(R.id.mImageButtonMosaic)?.visibility = View.GONE
        view?.findViewById<View>(R.id.mImageButtonHelp)?.visibility = View.GONE
        view?.findViewById<View>(R.id.mCameraControlView)?.visibility = View.GONE
        view?.findViewById<View>(R.id.textViewNBConnected)?.visibility = View.GONE

        dp2pClient = ClientRegistry.getClientOrCreate(getFragmentContext(), cameraUid)
        dp2pClient.password = password

        // Whatever posts to dialogEvent.first ends this screen.
        subscriptions.add(dialogEvent.first.asFlowable().observeOn(AndroidSchedulers.mainThread()).subscribe { activity.finish() })
        subscriptions.add(gcmEvent.asFlowable().observeOn(AndroidSchedulers.mainThread()).subscribe { validAnswer ->
            if (isFragmentAdded) {
                authenticated = validAnswer
                // An answer that arrives before waitForAuthorization creates the latch only sets
                // authenticated.
                if (answerLatch != null) {
                    answerLatch!!.countDown()
                }
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Keeps the camera id taken from the link across recreation under PrefKeys.uidKey.
        outState!!.putString(PrefKeys.uidKey, cameraUid)
    }

    override fun onCameraViewUpdated() {
        if (isFragmentAdded) {
            // Starts audio playback in a service for the same camera each time the view reports an
            // update while the fragment is added.
            val startServiceIntent = BackgroundAudioService.createPlayIntent(context, cameraUid)
            activity.startService(startServiceIntent)
        }

    }
}
