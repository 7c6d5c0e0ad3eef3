/*
 * Talks to a camera-sharing HTTP server to register and remove push tokens, upload share records,
 * toggle shares, accept shares, redeem share codes and fetch firmware update metadata. The network
 * calls block on OkHttp's execute, so callers must run them off the main thread. ShareMailTask
 * does this for the mail flow: in doInBackground it builds the share link and uploads the record
 * with uploadSharerUser, then hands a send intent to a listener. Share-server URLs come from
 * buildUrl, which joins the configurable base with one of the private path constants. The three
 * push-token calls use the shared okHttpClient field, while the others take a client as a
 * parameter or build their own.
 */
package com.belmerex.mbccommon.helpers

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.belmerex.core.util.executeParallel
import com.belmerex.mbccommon.R2
import com.belmerex.mbccommon.dialog.ProgressTask
import com.belmerex.mbccommon.model.Babycamera
import com.belmerex.mbccommon.model.SharerUser
import com.belmerex.mbccommon.model.SharerUserServer
import com.belmerex.mbccommon.model.UpdateInfo
import timber.log.Timber
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

object ShareApi {

    /**
     * Shared client for registerPush, registerPushSilently and unregisterPush. It must be assigned
     * before any of them runs, or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var okHttpClient: OkHttpClient

    // The share server; runs and tests point it at this machine with the system property share.baseUrl.
    private val baseUrl: String
        get() = System.getProperty("share.baseUrl", "http://relay.camshare.example:10000")

    private val registerPath = "/CameraShare/register.php"
    private val deleteDataPath = "/CameraShare/deleteData.php"
    private val removeNoticePath = "/CameraShare/removenotic.php"
    private val sharePath = "/CameraShare/share.php"
    private val setEnabledPath = "/CameraShare/setenabled.php"
    /**
     * Public HTTP form of the share link; ShareMailTask appends the output of Crypto.encrypt
     * directly after it.
     */
    val deepLinkPrefix = "http://sharelink.example/p?"

    /**
     * This is plain string concatenation with no slash handling, so path must begin with '/', as
     * every path constant here does. The base is read again on each call, so a changed property
     * takes effect on the next request.
     */
    fun buildUrl(path: String) = baseUrl + path

    /**
     * Registers a push token for a camera with sharetype M and an empty t field. An IOException is
     * swallowed and gives null.
     */
    fun registerPush(uid: String, gcmToken: String): Response? {
        var response: Response? = null
        val body = FormBody.Builder()
                .add("ostype", "Android")
                .add("uid", uid)
                .add("tokenid", gcmToken)
                .add("t", "")
                .add("sharetype", "M")
                .build()

        val request = Request.Builder()
                .url(buildUrl(ShareApi.registerPath))
                .post(body)
                .build()

        try {
            response = okHttpClient.newCall(request).execute()
            // Reading string() consumes the body, so the returned Response has a closed body and
            // only its status and headers are usable by the caller.
            Timber.d("registerPushMaster response ${response?.body?.string() ?: "null or body"}")
            response?.body?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return response
    }

    /**
     * Sends the same registration with sharetype S and no t field. addEncoded sends uid and token
     * without percent-encoding them, so they must already be form-safe. The Response is returned
     * unclosed, and the caller must close it.
     */
    fun registerPushSilently(uid: String, gcmToken: String): Response? {
        val body = FormBody.Builder()
                .addEncoded("ostype", "Android")
                .addEncoded("uid", uid)
                .addEncoded("tokenid", gcmToken)
                .addEncoded("sharetype", "S")
                .build()

        val request = Request.Builder()
                .url(buildUrl(ShareApi.registerPath))
                .post(body)
                .build()

        try {
            return okHttpClient.newCall(request).execute()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    fun unregisterPush(uid: String, gcmToken: String): Response? {
        var response: Response? = null
        // Removes a token registration through GET query parameters, which HttpUrl
        // percent-encodes. The body is closed before returning, so only status and headers remain.
        val httpUrl = buildUrl(ShareApi.deleteDataPath).toHttpUrl()
                .newBuilder()
                .addQueryParameter("gcm_regid", gcmToken)
                .addQueryParameter("targetCameraId", uid)
                .build()

        Timber.d("unregisterPush ${httpUrl}")
        val request = Request.Builder().url(httpUrl).get().build()

        try {
            response = okHttpClient.newCall(request).execute()
            response?.body?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return response
    }


    /**
     * Starts ShareMailTask with a progress dialog titled by the loading string. The varargs order
     * uid, name, password must match the casts in doInBackground.
     */
    fun shareByMail(okhttp: OkHttpClient, activity: Activity, name: String, babycamera: Babycamera, listener: ((intent: Intent, sharerUser: SharerUser?) -> Unit)) {
        val contentFormat = activity.getString(R2.StringRes.partage_mail_content_format)
        ShareMailTask(activity, name, contentFormat, okhttp, listener, activity, activity.getString(R2.StringRes.loading_in_progress), null, false)
                .executeParallel(babycamera.uid, babycamera.name, babycamera.password)
    }


    /**
     * Serializes the record with SharerUserServerAdapter so the server gets the custom field
     * layout, then posts it as the single form field j. The returned Response is unclosed, and
     * null means a network failure.
     */
    fun uploadSharerUser(okhttp: OkHttpClient, sharerUserServer: SharerUserServer): Response? {
        val gson = GsonBuilder()
                .registerTypeAdapter(TypeToken.get(SharerUserServer::class.java).type, SharerUserServerAdapter())
                .create()

        val json = gson.toJson(sharerUserServer)
        val body = FormBody.Builder().add("j", json).build()
        val request = Request.Builder()
                .url(buildUrl(ShareApi.sharePath))
                .post(body)
                .build()

        try {
            return okhttp.newCall(request).execute()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }


    /**
     * Toggles one share, sending enabled as 1 or 0; for example, enabled=false puts enabled=0 in
     * the query. The Response is returned unclosed, and null means an IOException.
     */
    fun setShareEnabled(okhttp: OkHttpClient, serverUdid: String, shareno: String, enabled: Boolean): Response? {
        val url = buildUrl(ShareApi.setEnabledPath).toHttpUrl()
                .newBuilder()
                .addQueryParameter("udid", serverUdid)
                .addQueryParameter("shareno", shareno)
                .addQueryParameter("enabled", if (enabled) "1" else "0")
                .build()

        val request = Request.Builder()
                .url(url)
                .get()
                .build()

        try {
            return okhttp.newCall(request).execute()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Returns the first element of the JSON array at url. It returns null when the status is not
     * 2xx, when the array is null or empty, or when an IOException occurs.
     */
    fun fetchUpdateInfo(okhttp: OkHttpClient, url: String): UpdateInfo? {
        var updateInfo: UpdateInfo? = null
        val httpUrl = url.toHttpUrl().newBuilder().build()
        val request = Request.Builder().url(httpUrl).get().build()
        try {
            val response = okhttp.newCall(request).execute()
            if (response.isSuccessful) {
                val results = Gson().fromJson(response.body!!.string(), Array<UpdateInfo>::class.java)
                if (results != null && results.isNotEmpty()) {
                    updateInfo = results[0]
                }
            }
        } catch (e: IOException) {
            Timber.e(e)
        }
        return updateInfo
    }

    /**
     * Answers a share request for camera uid with Access set to 1 or 0. The Response is returned
     * unclosed, and null signals an IOException.
     */
    fun acceptShare(okhttp: OkHttpClient, uid: String, access: Boolean): Response? {
        val httpUrl = buildUrl(ShareApi.authAccessPath).toHttpUrl()
                .newBuilder()
                .addQueryParameter("cameraID", uid)
                .addQueryParameter("Access", if (access) "1" else "0")
                .build()

        val request = Request.Builder()
                .url(httpUrl)
                .get().build()

        try {
            val response = okhttp.newCall(request).execute()
            Timber.d("acceptShare $response")
            return response
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }


    /**
     * Redeems a share code using its own client with 60-second connect and read timeouts instead
     * of the shared one. Null means an IOException.
     */
    fun redeemShareCode(uid: String, sname: String, gcmtokenid: String, shareno: String): Response? {
        // trim { it <= ' ' } strips leading and trailing spaces and control characters from
        // shareno, so " 1234\n" is sent as "1234".
        val httpUrl = ShareApi.buildUrl(ShareApi.authSharePath).toHttpUrl()
                .newBuilder()
                .addQueryParameter("cameraID", uid)
                .addQueryParameter("ShareName", sname)
                .addQueryParameter("tokenid", gcmtokenid)
                .addQueryParameter("ShareNo", shareno.trim { it <= ' ' })
                .addQueryParameter("ostype", "Android")
                .build()

        val request = Request.Builder()
                .url(httpUrl)
                .get()
                .build()
        val okhttp = OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()

        var response: Response? = null
        try {
            response = okhttp.newCall(request).execute()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return response
    }


    private val authSharePath = "/CameraShare/authshare.php"
    private val authAccessPath = "/CameraShare/authaccess.php"

    /**
     * Builds a share link for one camera in the background, uploads the matching share record, and
     * on success hands a mail intent to listener. sharerUser and mailContent carry results from
     * doInBackground over to onPostExecute.
     */
    class ShareMailTask(private val shareActivity: Activity, private val shareName: String,
                        private val contentFormat: String, private val okhttp: OkHttpClient,
                        private val listener: ((intent: Intent, sharerUser: SharerUser?) -> Unit),
                        progressActivity: Activity, progressTitle: String, progressMessage: String?,
                        cancelOnDismiss: Boolean
    ) : ProgressTask<Any?, Void, Any?>(progressActivity, progressTitle, progressMessage, cancelOnDismiss) {

        private var sharerUser: SharerUser? = null
        private var mailContent: String? = null

        override fun doInBackground(vararg params: Any?): Any? {
            val cameraUid = params[0] as String
            val cameraName = params[1] as String
            val cameraPassword = params[2] as String

            // The content string packs the camera credentials and the share record's shareno,
            // expiry and udid as query-style pairs. For example, uid A1, password pw and name Cam
            // give u=A1&p=pw&d=Cam&sno=... The created SharerUser must have a non-null
            // mSharerUserServer, or the !! throws. One Crypto.encrypt output goes into both link
            // forms.
            sharerUser = SharerUser.create(shareActivity, cameraUid, shareName).apply {
                val content = "u=$cameraUid&p=$cameraPassword&d=$cameraName&sno=" + mSharerUserServer!!.shareno + "&e=" + mExpireHour + "&udid=" + mSharerUserServer!!.udid + "&sname=" + shareName
                val encryptedContent = Crypto.encrypt(content)
                val appSchemeDeepLink = "opensharelink://p?" + encryptedContent
                val httpDeepLink = deepLinkPrefix + encryptedContent
                // contentFormat receives the camera name, the HTTP link and the app-scheme link as
                // its first, second and third arguments.
                mailContent = String.format(contentFormat, cameraName, httpDeepLink, appSchemeDeepLink)
            }

            // This Response, or null on IOException, becomes result in onPostExecute.
            return uploadSharerUser(okhttp, sharerUser!!.mSharerUserServer!!)
        }

        override fun onPostExecute(result: Any?) {
            super.onPostExecute(result)
            val response = result as Response?
            Timber.d("onPostExecute $response")
            // A null result counts as failure through the ?: false fallback. Any network error or
            // non-2xx status therefore shows the error toast, and the listener is not called.
            if (response?.isSuccessful ?: false) {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/html"
                    putExtra(Intent.EXTRA_SUBJECT, shareActivity.getString(R2.StringRes.partage_mail_subject))
                    putExtra(Intent.EXTRA_TEXT, mailContent)
                }
                listener(intent, sharerUser)
            } else {
                Toast.makeText(shareActivity, "Erreur durant le partage", Toast.LENGTH_SHORT).show()
            }
        }
    }


    /**
     * Writes SharerUserServer as one object with udid, uid, shareno and exdate, in that order.
     */
    class SharerUserServerAdapter : TypeAdapter<SharerUserServer>() {

        override fun write(out: JsonWriter, value: SharerUserServer) {
            out.beginObject()
            out.name("udid").value(value.udid)
            // the uid is sent wrapped in a one-element array
            out.name("uid").beginArray().value(value.uid).endArray()
            out.name("shareno").value(value.shareno)
            out.name("exdate").value(value.exdate)
            out.endObject()
        }

        override fun read(inReader: JsonReader): SharerUserServer {
            return SharerUserServer()
        }
    }
}
