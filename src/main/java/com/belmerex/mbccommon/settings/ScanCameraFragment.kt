/*
 * Adds a baby camera from a scanned QR code or a manually typed code, then checks that the camera
 * can be reached before the activity returns it. A code from onBarcodeScanned or the manual-add
 * event goes to connectCameraFromUid, which gets a client from ClientRegistry, shows a blocking
 * progress dialog tied to validateLatch and connects. On connection, showPasswordPrompt either
 * finishes with uid and password or forces a password change if the camera still uses the default.
 * On a wrong-password error a text dialog asks again, and other errors show a snackbar. The
 * barcodeHandled flag lets only one scan at a time start this flow.
 */
package com.belmerex.mbccommon.settings

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.view.View
import android.widget.TextView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.vision.barcode.Barcode
import com.belmerex.core.flags.BaseFragment
import com.belmerex.core.util.executeParallel
import com.belmerex.core.util.getFragmentContext
import com.belmerex.mbccommon.R
import com.belmerex.mbccommon.connection.ClientRegistry
import com.belmerex.mbccommon.dialog.TextInputDialogFragmentBuilder
import com.belmerex.mbccommon.dialog.PasswordDialogFragment
import com.belmerex.mbccommon.dialog.ProgressTask
import com.belmerex.mbccommon.dialog.AddCameraDialogFragment
import com.belmerex.mbccommon.event.CounterState
import com.belmerex.mbccommon.event.LabelState
import com.belmerex.mbccommon.event.ResultState
import com.belmerex.mbccommon.event.TitleState
import com.belmerex.mbccommon.helpers.DialogHelper
import com.belmerex.mbccommon.helpers.CameraHttpClient
import com.belmerex.mbccommon.helpers.NetworkHelper
import com.belmerex.mbccommon.helpers.PrefKeys
import com.belmerex.mbccommon.inject.getAppComponent
import com.belmerex.mbccommon.model.Babycamera
import com.belmerex.mbccommon.p2p.DP2PClient
import com.belmerex.mbccommon.p2p.P2PEventListener
import com.runtime.permission.utils.PermissionUtils
import devliving.online.mvbarcodereader.BarcodeCaptureFragment
import devliving.online.mvbarcodereader.MVBarcodeScanner
import kotlinx.android.synthetic.main.fragment_scan_camera.*
import timber.log.Timber
import java.util.concurrent.CountDownLatch
import javax.inject.Inject
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription

class ScanCameraFragment : BaseFragment(), BarcodeCaptureFragment.BarcodeScanningListener {

    override fun getLayoutResId(): Int {
        return R.layout.fragment_scan_camera
    }

    override fun injectDependencies() {
        context.getAppComponent().inject(this)
    }

    /**
     * Last code entered through the manual-add event; it prefills the manual-add dialog when that
     * opens again.
     */
    var serial: String = ""
    /**
     * True only when the device reports at least one camera and Play Services returns SUCCESS;
     * onResume needs it before adding the scanner.
     */
    private var cameraAvailable: Boolean = false

    @Inject
    lateinit var dismissEvent: CounterState

    @Inject
    lateinit var manualAddEvent: TitleState

    @Inject
    lateinit var editTextEvent: ResultState

    @Inject
    lateinit var changePasswordEvent: LabelState

    lateinit var permissionUtils: PermissionUtils

    /**
     * Client for the camera being validated; null until connectCameraFromUid runs and reset by the
     * change-password count event. The !! calls below assume it is set.
     */
    private var camera: DP2PClient? = null

    /**
     * Replaced by each showValidating call; counting it down ends the background wait that keeps
     * the progress dialog up.
     */
    private var validateLatch: CountDownLatch? = null

    /**
     * Holds only the current client's connected and error subscriptions, which are cleared on each
     * new connect; the event-bus subscriptions go to fragmentSubscriptions() instead.
     */
    override val subscriptions = CompositeSubscription()
    private val permissions = arrayOf(Manifest.permission.CAMERA)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Drops every existing client connection before a new camera is added.
        ClientRegistry.disconnectAll()
        permissionUtils = PermissionUtils(context)
        cameraAvailable = Camera.getNumberOfCameras() > 0 && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        if (cameraAvailable) {
            if (!hasCameraPermission()) {
                if (permissionUtils.isRuntimePermissionRequired()) {
                    // There is no result callback here; onResume checks hasCameraPermission again,
                    // so the scanner is added on the resume that follows a grant.
                    requestPermissions(permissions, REQUEST_CAMERA_PERMISSION)
                }
            }
            mButton.setOnClickListener {
                showManualAddDialog()
            }
        } else {
            cameraAvailable = false
            // Without a usable scanner, manual entry is the only way in, so its dialog opens at
            // once.
            showManualAddDialog()
        }

        fragmentSubscriptions().add(dismissEvent.asFlowable()
                .subscribe { barcodeHandled = false })
        fragmentSubscriptions().add(manualAddEvent.asFlowable()
                .subscribe { code ->
                    serial = code
                    connectCameraFromUid(serial)
                })
        fragmentSubscriptions().add(editTextEvent.result.asFlowable()
                .subscribe { data ->
                    showValidating()
                    // The pair's second element becomes the client password, and connect is
                    // retried under a fresh latch and progress dialog.
                    camera?.password = data.second
                    camera?.connect(be = false)
                })
        fragmentSubscriptions().add(editTextEvent.code.asFlowable()
                .subscribe {
                    barcodeHandled = false
                })
        fragmentSubscriptions().add(changePasswordEvent.count.asFlowable()
                .subscribe {
                    // Leaving the password change drops the client and reopens scanning.
                    camera?.disconnectNow()
                    camera = null
                    barcodeHandled = false
                })
        fragmentSubscriptions().add(changePasswordEvent.text.asFlowable()
                .subscribe { value ->
                    camera!!.sendCommand(CameraHttpClient.buildParamUpdate(getString(R.string.key_ssid_password), value), object : P2PEventListener {
                        override fun onSuccess(command: String?, response: String?) {
                            camera!!.password = value
                            finishWithResult(camera!!.uid, value)
                        }

                        override fun onFailure(command: String?, code: Int, message: String?) {
                            showValidationFailed()
                        }
                    })
                })

    }

    override fun onResume() {
        super.onResume()
        if (cameraAvailable && hasCameraPermission()) {
            if (childFragmentManager.findFragmentById(R.id.mCompoundBarcodeView) == null) {
                val fragment = BarcodeCaptureFragment.instantiate(MVBarcodeScanner.ScanningMode.SINGLE_AUTO, 256)
                childFragmentManager.beginTransaction().replace(R.id.mCompoundBarcodeView, fragment).commit()
                // The listener is set on the instance because commit runs the transaction later,
                // not at once.
                fragment.setListener(this)
            }
        }
    }

    private fun showManualAddDialog() {
        DialogHelper.showDialog(AddCameraDialogFragment.newInstance(serial), childFragmentManager, "manualadd")
    }

    override fun onDestroy() {
        super.onDestroy()
        subscriptions.unsubscribe()
    }

    /**
     * Set by the first accepted scan and cleared by a dialog dismiss, the code event, leaving the
     * password change or a failed validation, so scans in between are ignored.
     */
    private var barcodeHandled: Boolean = false

    /**
     * Returns uid and password to the calling activity under the PrefKeys extras and closes it.
     */
    private fun finishWithResult(uid: String, pass: String) {
        val intent = Intent()
        intent.putExtra(PrefKeys.uidKey, uid)
        intent.putExtra(PrefKeys.passwordKey, pass)
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }

    private fun showPasswordPrompt() {
        // The fetched value in response is not read; only the client's own password field decides
        // the branch.
        camera!!.getSettingAsync(getString(R.string.key_ssid_password), object : P2PEventListener {
            override fun onSuccess(command: String?, response: String?) {
                // a camera still on this default password must get a new one first
                if (camera!!.password == CameraDetailFragment.defaultPassword) {
                    // Showing a dialog after state is saved would throw, so the prompt is skipped
                    // then.
                    if (!childFragmentManager.isStateSaved) {
                        PasswordDialogFragment().show(childFragmentManager, "changepass")
                    }
                } else
                    finishWithResult(camera!!.uid, camera!!.password)
            }

            override fun onFailure(command: String?, code: Int, message: String?) {
                showValidationFailed()
            }
        })

    }

    private fun showValidating() {
        // the progress dialog stays up until the camera connects or fails
        validateLatch = CountDownLatch(1)
        object : ProgressTask<Void, Void, Void>(activity, getString(R.string.addcamera_validate_serial_loader), null, false) {
            override fun doInBackground(vararg params: Void): Void? {
                // Blocks the task's background thread, not the UI thread, until a connected or
                // error event counts the latch down.
                validateLatch?.await()
                return null
            }
        }.executeParallel()
    }


    private fun connectCameraFromUid(uid: String) {
        showValidating()
        // Removes listeners of any earlier client so its events cannot trigger this flow again.
        subscriptions.clear()
        // Only pass is used from the split; the registry below receives the whole scanned string.
        var (cameraUid, pass) = Babycamera.splitUidPass(uid)
        // On the camera's own network the registry is given the gateway address as well.
        camera = if (NetworkHelper.isOnCameraNetwork(getFragmentContext())) {
            ClientRegistry.getClientOrCreate(context.applicationContext, uid, NetworkHelper.gatewayAddress)
        } else
            ClientRegistry.getClientOrCreate(context.applicationContext, uid)

        camera!!.password = pass
        subscriptions.add(camera!!.dp2pEvent.connected.asFlowable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    validateLatch?.countDown()
                    showPasswordPrompt()
                })
        subscriptions.add(camera!!.dp2pEvent.connectionError.asFlowable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { data ->
                    validateLatch?.countDown()
                    // wrong camera password: ask for it again
                    if (data.count == CameraDetailFragment.wrongPassword) {
                        val dialog = TextInputDialogFragmentBuilder(0 to "", false,
                                getString(R.string.camera_invalid_password_dialog_message, ""),
                                getString(R.string.addcamera_manuel_add_password_textfield_placeholder)).build()
                        DialogHelper.showDialog(dialog, childFragmentManager, "changepassword")
                    } else {
                        showValidationFailed()
                    }
                })
        // Called only after both listeners are attached.
        camera!!.connect(be = false)
    }

    private fun showValidationFailed() {
        view?.let {
            // An indefinite snackbar stays until OK is tapped; it is skipped when the view is
            // already gone.
            val snackbar = Snackbar.make(it, R.string.addcamera_validate_serial_failed, Snackbar.LENGTH_INDEFINITE)
            snackbar.setAction(R.string.generic_ok, SnackbarDismissListener(snackbar))
            (snackbar.view.findViewById(android.support.design.R.id.snackbar_text) as TextView).setMaxLines(5)
            snackbar.show()
        }
        // Reopens the scan gate so the user can try another code.
        barcodeHandled = false
    }

    class SnackbarDismissListener(private var snackbar: Snackbar) : View.OnClickListener {
        override fun onClick(v: View?) {
            snackbar.dismiss();
        }
    }

    /**
     * Left empty; only onBarcodeScanned acts on codes.
     */
    override fun onBarcodesScanned(barcodes: List<Barcode>?) {
    }

    override fun onBarcodeScanningFailed(message: String?) {
        Timber.w("error $message")
    }

    fun hasCameraPermission(): Boolean {
        return permissionUtils.hasPermission(Manifest.permission.CAMERA)
    }

    override fun onBarcodeScanned(data: Barcode?) {
        // Only the first scan passes until barcodeHandled is cleared again.
        if (!barcodeHandled) {
            Timber.d("barcode scanned")
            barcodeHandled = true
            // connectCameraFromUid shows dialogs and touches fragment state, so it is posted to
            // the UI thread.
            activity.runOnUiThread {
                if (!data?.rawValue.isNullOrBlank()) {
                    connectCameraFromUid(data!!.rawValue)
                }
            }
        }
    }


    companion object {
        /**
         * Request code passed to requestPermissions for the camera permission.
         */
        const val REQUEST_CAMERA_PERMISSION = 42187
    }

}
