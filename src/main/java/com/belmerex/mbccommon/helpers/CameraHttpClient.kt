/*
 * Builds camera CGI URLs from a host and a path and sends them through the shared okHttpClient.
 * Requests run either blocking on the calling thread or queued, with the queued result posted back
 * to a P2PEventListener through a Handler. okHttpClient is lateinit, so it must be assigned before
 * any request method is called. fetchBody strips newlines and gives "" on failure, and the other
 * fetch helpers build on it. A song upload runs as a ProgressTask: it stops playback, posts the
 * MP3 as a multipart form and reports success or failure to the callback.
 */
package com.belmerex.mbccommon.helpers

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.text.TextUtils
import com.belmerex.core.util.executeParallel
import com.belmerex.mbccommon.R
import com.belmerex.mbccommon.dialog.ProgressTask
import com.belmerex.mbccommon.model.Song
import com.belmerex.mbccommon.model.UpdateInfo
import com.belmerex.mbccommon.p2p.P2PEventListener
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import timber.log.Timber
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.util.concurrent.TimeUnit

object CameraHttpClient {
    /**
     * Assigned from outside; any request made before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var okHttpClient: OkHttpClient

    /**
     * These getters are read-only public views of the private constants at the end of the object.
     */
    val playMp3Path: String
        get() = PLAY_MP3_PATH

    val stopMp3Path: String
        get() = STOP_MP3_PATH

    val factoryDefaultPath: String
        get() = FACTORY_DEFAULT_PATH

    val lightOnPath: String
        get() = LIGHT_ON_PATH

    val lightOffPath: String
        get() = LIGHT_OFF_PATH

    val firmwareCodeKey: String
        get() = FIRMWARE_CODE_KEY

    val uploadFilePath: String
        get() = UPLOAD_FILE_PATH

    /**
     * Key and value are inserted as given, with no encoding; ("Root.ColorLight.Enabled", "1")
     * yields the same string as LIGHT_ON_PATH.
     */
    fun buildParamUpdate(key: String, value: String): String {
        return "/param.cgi?action=update&" + key + "=" + value
    }

    /**
     * true becomes "1" and false becomes "0".
     */
    fun buildParamUpdateToggle(key: String, enabled: Boolean): String {
        return buildParamUpdate(key, if (enabled) "1" else "0")
    }

    /**
     * For example, "Root.Firmware" gives "/param.cgi?action=list&group=Root.Firmware".
     */
    fun buildParamList(key: String): String {
        return "/param.cgi?action=list&group=$key"
    }

    fun buildUrl(ip: String, params: String): String {
        // The port is added only when a setting moves it from 80 (NetworkHelper.cameraPort).
        val port = NetworkHelper.cameraPort
        return "http://" + ip + (if (port != 80) ":$port" else "") + params
    }


    // Executors

    fun executeRequest(ip: String, params: String): Response {
        val request = Request.Builder().url(buildUrl(ip, params)).get().build()

        // This blocks the calling thread, and the caller owns the Response and must close it.
        return okHttpClient.newCall(request).execute()
    }


    /**
     * OkHttp calls this on its own thread; each result is re-posted to the Handler's thread, and
     * request is the path passed back so the listener can tell which call finished. When delegate
     * is null, nothing is reported.
     */
    class UploadCallback(private val delegate: P2PEventListener?, private val handler: Handler, private val request: String) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            if (delegate != null) {
                // A failure reaches the listener with code 0 and a null third argument; the
                // exception itself is not passed on.
                handler.post { delegate.onFailure(request, 0, null) }
            }
        }

        @Throws(UnsupportedEncodingException::class)
        override fun onResponse(call: Call, response: Response) {
            if (delegate != null) {
                var body: String? = null
                // An unsuccessful response or an empty body reaches onSuccess as null;
                // otherwise newlines are stripped.
                if (response.isSuccessful && response.body != null
                    && !TextUtils.isEmpty(response.body!!.string().also { body = it })
                ) {
                    body = body!!.replace("\n", "")
                }
                val finalResponse = body
                handler.post { delegate.onSuccess(request, finalResponse) }
            }
        }
    }

    fun enqueueRequest(ip: String, params: String, delegate: P2PEventListener?) {
        val request = Request.Builder().url(buildUrl(ip, params)).get().build()
        // Handler() binds to the calling thread's Looper, so enqueueRequest must be called from a
        // thread that has one.
        val handler = Handler()
        okHttpClient.newCall(request).enqueue(UploadCallback(delegate, handler, params))
    }

    @Throws(UnsupportedEncodingException::class)
    fun fetchBody(ip: String, params: String): String {
        val request = Request.Builder().url(buildUrl(ip, params)).get().build()
        val response = okHttpClient.newCall(request).execute()

        // An unsuccessful status, a missing body or an empty body all end in the "" below;
        // string() reads the whole body.
        if (response.isSuccessful && response.body != null) {
            val body = response.body!!.string()
            if (!body.isNullOrEmpty())
                return body.replace("\n", "")
        }

        return ""
    }

    @Throws(UnsupportedEncodingException::class)
    fun fetchParsedBody(ip: String, params: String): String {
        val body = fetchBody(ip, params)
        // The body handed to KeyValueParser may be "" when the fetch failed.
        return KeyValueParser.extractValue(body)
    }


    fun uploadFile(
        url: String,
        type: String,
        body: RequestBody
    ): Response {
        // One form part named "file", with type used as its filename, for example "file.mp3".
        val multipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addPart(Headers.headersOf("Content-Disposition", "form-data; name=\"file\"; filename=\"$type\""), body)
            .build()
        val request = Request.Builder().url(url).post(multipartBody).build()

        val response = okHttpClient.newCall(request).execute()
        // The body is closed before return, so callers can read only the status and headers.
        if (response.body != null)
            response.body!!.close()

        return response
    }

    fun sendOtaUpdate(updateInfo: UpdateInfo, ip: String): String {
        var message = ""
        // An empty ip skips the request, and an IOException also leaves the result as "".
        if (!TextUtils.isEmpty(ip)) {
            try {
                // OTA_PATH is filled with version, URL and port, in that order.
                val formatted = String.format(OTA_PATH, updateInfo.M0_VER, updateInfo.M0_URL, updateInfo.M0_PORT)
                message = fetchBody(ip, formatted)
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }

        return message
    }

    fun checkFirmwareReachable(ip: String): Boolean {
        var result = false
        val path = buildParamList("Root.Firmware")
        val request = Request.Builder().url(buildUrl(ip, path)).get().build()
        // A separate client with 5-second connect and read timeouts and no retry, so an
        // unreachable camera gives false quickly; it does not use the shared okHttpClient.
        val client = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
        var response: Response? = null

        try {
            response = client.newCall(request).execute()
            // true only for a 2xx status; an IOException leaves it false.
            result = response.isSuccessful
            if (response.body != null)
                response.body!!.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return result
    }

    fun uploadSong(uid: String?, activity: Activity, song: Song, callback: P2PEventListener) {
        // A null uid starts nothing, and the callback is never called.
        if (uid != null) {
            // activity serves twice: as the source of the song stream and as the ProgressTask
            // owner, with a string-resource title, no message and false for
            // finishActivityOnCancel.
            SongUploadTask(
                    song,
                    activity,
                    uid,
                    callback,
                    activity,
                    activity.getString(R.string.musique_envoi_loader),
                    null,
                    false
                ).executeParallel()
        }
    }


    /**
     * Reads the song in doInBackground, uploads it to the camera at uid and reports the outcome on
     * onPostExecute.
     */
    class SongUploadTask(private val song: Song, private val songActivity: Activity, private val uid: String, private val callback: P2PEventListener, ownerActivity: Activity, stringTitle: String, stringMessage: String?, finishActivityOnCancel: Boolean) : ProgressTask<Void, Void, Response?>(ownerActivity, stringTitle, stringMessage, finishActivityOnCancel) {

        override fun doInBackground(vararg voids: Void): Response? {
            var response: Response? = null

            try {
                val stream: InputStream
                // When isBabymoov is set, path names an asset; otherwise it is parsed as a Uri and
                // opened through the ContentResolver.
                if (song.isBabymoov) {
                    stream = songActivity.getAssets().open(song.path)
                } else {
                    stream = songActivity.getContentResolver().openInputStream(Uri.parse(song.path))!!
                }

                // Stop playback before uploading
                executeRequest(uid, stopMp3Path).close()

                // uid is used as the host part of the URL.
                val url = buildUrl(uid, uploadFilePath)
                val mediaType = "audio/mpeg".toMediaType()
                response = uploadFile(url, "file.mp3", RequestBodyFactory.create(mediaType, stream))
            } catch (e: IOException) {
                // Any failure leaves response null, which onPostExecute reports through
                // onFailure.
                Timber.e(e, "doInBackground")
            }

            return response
        }

        override fun onPostExecute(response: Response?) {
            super.onPostExecute(response)

            // Success requires a response with a 2xx status; both callbacks receive a null request
            // string.
            if (response != null && response.isSuccessful) {
                callback.onSuccess(null, null)
            } else {
                callback.onFailure(null, 0, null)
            }
        }
    }

    private const val PLAY_MP3_PATH = "/ioctl.cgi?action=play_mp3"
    private const val STOP_MP3_PATH = "/ioctl.cgi?action=stop_mp3"
    private const val FACTORY_DEFAULT_PATH = "/ioctl.cgi?action=factory_default"
    private const val LIGHT_ON_PATH = "/param.cgi?action=update&Root.ColorLight.Enabled=1"
    private const val LIGHT_OFF_PATH = "/param.cgi?action=update&Root.ColorLight.Enabled=0"
    private const val FIRMWARE_CODE_KEY = "Root.Properties.Firmware.CodeNumber"
    private const val UPLOAD_FILE_PATH = "/audio.upload?format=file_mp3"
    private const val UPLOAD_G711_PATH = "/audio.upload?format=g711"
    private const val OTA_PATH = "/ota.cgi?version=%s&url=%s&port=%s"
}
