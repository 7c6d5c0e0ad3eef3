/*
 * Checks whether a camera's firmware is behind the version published on an update server, then
 * tells the user and a listener. checkForUpdate starts UpdateCheckTask, which shows the progress
 * bar. In the background the task reads the firmware code and the OTA JSON URL from the camera
 * client and fetches the update info through ShareApi.fetchUpdateInfo. On the main thread it then
 * compares versions and shows either an update dialog or a toast. The listener is held weakly, so
 * a collected listener gets no callback.
 */
package com.belmerex.mbccommon.helpers

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.support.v4.app.FragmentManager
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import com.google.gson.Gson
import com.belmerex.core.util.executeParallel
import com.belmerex.mbccommon.R2
import com.belmerex.mbccommon.dialog.DialogFragmentBuilder
import com.belmerex.mbccommon.model.UpdateInfo
import com.belmerex.mbccommon.p2p.DP2PClient
import okhttp3.OkHttpClient
import java.lang.ref.WeakReference

object UpdateChecker {

    /**
     * Settings key under which the camera client reports the URL of the update JSON.
     */
    private var otaJsonUrlKey = "Root.Properties.OTA.JSONURL"


    class UpdateCheckTask(private val bar: ProgressBar?, private val client: DP2PClient?,
                          private val okHttpClient: OkHttpClient, private val activity: Activity,
                          private val fragmentManager: FragmentManager, private val showToasts: Boolean,
                          private val listenerRef: WeakReference<UpdateCheckListener>) : AsyncTask<Void, Void, Pair<Int, UpdateInfo?>>() {

        override fun doInBackground(vararg params: Void?): Pair<Int, UpdateInfo?>? {
            return loadUpdateInfo(*params)
        }

        override fun onPostExecute(result: Pair<Int, UpdateInfo?>?) {
            publishResult(result)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            bar?.visibility = View.VISIBLE
        }

        /**
         * Returns null, meaning no result, when there is no client, the firmware code is blank, or
         * the URL setting lacks "http". Otherwise it pairs the firmware code with the fetched
         * info, which may itself be null.
         */
        private fun loadUpdateInfo(vararg params: Void?): Pair<Int, UpdateInfo?>? {
            if (client == null) return null

            val iotVersionCode = client.getSetting(CameraHttpClient.firmwareCodeKey)
            if (iotVersionCode.isNullOrBlank()) return null

            val jsonUrl = client.getSetting(otaJsonUrlKey)
            return if (jsonUrl.contains("http")) {
                val info = ShareApi.fetchUpdateInfo(okHttpClient, jsonUrl)
                Pair(iotVersionCode.toInt(), info)
            } else null
        }


        private fun publishResult(result: Pair<Int, UpdateInfo?>?) {
            bar?.visibility = View.INVISIBLE
            // Both codes stay -1 unless a complete result arrives, so the listener receives (-1,
            // -1) on every failure path.
            var iotVersionCode = -1
            var serverVersionCode = -1


            if (result == null || result.first < 0 || result.second == null) {
                if (showToasts) {
                    val msg = activity.getString(R2.StringRes.cant_get_server_response)
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                }

            } else {

                iotVersionCode = result.first
                val updateInfo = result.second!!
                serverVersionCode = updateInfo.M0_CODE.toInt()

                // For example, firmware 12 against M0_CODE "15" opens the update dialog, while 15
                // against "15" counts as up to date.
                if (iotVersionCode < serverVersionCode) {
                    showUpdateDialog(activity, updateInfo, fragmentManager)

                } else {
                    if (showToasts) {
                        val msg = activity.getString(R2.StringRes.update_already_up_to_date)
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            // Runs in every outcome, as long as the listener has not been garbage collected.
            listenerRef.get()?.onUpdateCheckResult(iotVersionCode, serverVersionCode)
        }
    }


    interface UpdateCheckListener {
        fun onUpdateCheckResult(iotVersionCode: Int, serverVersionCode: Int)
    }


    fun isUpdateCheckDue(lastCheck: Long): Boolean {
        // Integer division counts whole days, and > 1 needs at least two. A check 36 hours ago
        // gives 1 and is not due; 48 hours gives 2 and is due. A lastCheck of 0 means never
        // checked.
        val ret = (lastCheck == 0L) || ((System.currentTimeMillis() - lastCheck) / (1000 * 60 * 60 * 24)) > 1
        return ret
    }


    /**
     * Serializes info to JSON for the dialog builder and shows the dialog under the tag "update".
     * Does nothing without a context or a fragment manager.
     */
    fun showUpdateDialog(context: Context?, info: UpdateInfo, fragmentManager: FragmentManager?) {
        if (context == null || fragmentManager == null) return

        val json = Gson().toJson(info)
        val msg = context.getString(R2.StringRes.update_dialog_message)
        val title = context.getString(R2.StringRes.update_available)
        val updateDialog = DialogFragmentBuilder(json, true, msg, title).build()
        DialogHelper.showDialog(updateDialog, fragmentManager, "update")
    }


    fun checkForUpdate(okHttpClient: OkHttpClient, bar: ProgressBar?, client: DP2PClient?,
                       context: Activity, fragmentManager: FragmentManager, showToasts: Boolean,
                       listener: UpdateCheckListener) {
        // The weak reference keeps the running task from holding the listener alive.
        val listenerRef = WeakReference<UpdateCheckListener>(listener)
        val task = UpdateCheckTask(bar, client, okHttpClient, context, fragmentManager, showToasts, listenerRef)
        task.executeParallel()
    }
}
