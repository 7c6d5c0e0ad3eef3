/*
 * Runs background work behind an indeterminate progress dialog that stays up while the task runs.
 * The activity is held through a WeakReference, and activity returns null once it has been
 * collected. onPreExecute builds the dialog and shows it, unless the activity is already
 * finishing, in which case it cancels the task instead. onPostExecute dismisses the dialog and
 * clears the field. Subclasses supply doInBackground and may use event and activity.
 */
package com.belmerex.mbccommon.dialog

import android.app.Activity
import android.app.ProgressDialog
import android.os.AsyncTask
import com.belmerex.mbccommon.event.CounterState
import com.belmerex.mbccommon.inject.getAppComponent
import java.lang.ref.WeakReference

abstract class ProgressTask<V, V1, V2>(activity: Activity, private val title: String?, private val message: String?, protected val finishOnCancel: Boolean) : AsyncTask<V, V1, V2>() {

    protected var activityRef: WeakReference<Activity> = WeakReference(activity)

    /**
     * Read once when the task is constructed, from the activity's application component.
     */
    protected val event: CounterState = activity.application.getAppComponent().getCounterState()

    protected val activity: Activity?
        get() = activityRef.get()

    private var progressDialog: ProgressDialog? = null

    override fun onPreExecute() {
        super.onPreExecute()
        progressDialog = ProgressDialog(activityRef.get())
        title?.let { progressDialog!!.setTitle(it) }
        message?.let { progressDialog!!.setMessage(it) }
        progressDialog!!.setCanceledOnTouchOutside(false)
        progressDialog!!.isIndeterminate = true
        // When the task is cancelled here the dialog is never shown, and AsyncTask calls
        // onCancelled instead of onPostExecute.
        if (activityRef.get()?.isFinishing == true) {
            this.cancel(false)
        } else {
            progressDialog!!.show()
            // Backing out of the dialog sends 0 on event and, if finishOnCancel is set, finishes
            // the activity if it still exists.
            progressDialog!!.setOnCancelListener {
                event.onNext(0)
                if (finishOnCancel) {
                    activityRef.get()?.finish()
                }
            }
        }
    }

    override fun onCancelled() {
        super.onCancelled()
    }

    override fun onCancelled(result: V2?) {
        super.onCancelled(result)
    }

    override fun onPostExecute(result: V2?) {
        super.onPostExecute(result)
        // Any exception thrown while dismissing is swallowed, and the field is cleared in every
        // case.
        try {
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        } catch (ignored: IllegalArgumentException) {
        } catch (ignored: Exception) {
        } finally {
            progressDialog = null
        }
    }
}
