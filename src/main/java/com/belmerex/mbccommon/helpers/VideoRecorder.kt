/*
 * Starts and finishes recordings of the camera stream. startRecording asks the stream thread to
 * save under a yyMMddHHmmss name. endRecord waits briefly for the thread, then either discards a
 * recording shorter than two seconds or muxes its raw H.264 file into an MP4 through mp4parser,
 * adding AAC audio encoded from PCM on API 18 and up. Each outcome is reported with a toast posted
 * to the UI thread.
 */
package com.belmerex.mbccommon.helpers

import android.app.Activity
import android.content.Context
import android.os.Build
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.googlecode.mp4parser.FileDataSourceImpl
import com.googlecode.mp4parser.authoring.Movie
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl
import com.belmerex.mbccommon.R
import com.belmerex.mbccommon.audio.AudioEncoder
import com.belmerex.mbccommon.stream.LocalStreamThread
import fr.openium.androkit.helper.ToastHelper
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object VideoRecorder {

    private val tag = VideoRecorder::class.java.simpleName

    fun startRecording(context: Context, streamThread: LocalStreamThread?): Boolean {
        val date = Date()
        val fileName = DateFormats.shortTimestampFormat().format(date)

        var started = false

        if (streamThread != null) {
            streamThread.save(context, fileName)
            // Returns true whenever a thread exists; the outcome of save itself isn't checked.
            started = true
        }

        return started
    }

    fun endRecord(activity: Activity, streamThread: LocalStreamThread?, timestamp: Long) {
        // Read before the wait, so up to 5 s of waiting doesn't count toward the length check.
        val currentTime = System.currentTimeMillis()

        var tempVideoFile: File? = null

        if (streamThread != null) {
            tempVideoFile = streamThread.getVideoFile()

            val latch = CountDownLatch(1)
            streamThread.setLatch(latch)

            try {
                // Returns after the latch is counted down or after 5 s; which one happened isn't
                // checked, so the steps below run either way.
                latch.await(5L, TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        if (tempVideoFile != null) {
            // timestamp is the start time: a recording started at 10,000 and ended at 11,500 falls
            // under 12,000, so the file is deleted as cancelled.
            if (currentTime >= timestamp + 2000) {
                // The same base name is used for the m4a and the mp4.
                val fileName = FileNameUtil.stripExtension(tempVideoFile.name)

                try {
                    val localM4u = Movie()
                    localM4u.addTrack(H264TrackImpl(FileDataSourceImpl(tempVideoFile), "fre", -1L, -1))

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        // streamThread is not null here, since tempVideoFile is set only from it.
                        val audioFile = streamThread!!.getAudioFile()

                        if (audioFile != null) {
                            val appContext = activity.applicationContext
                            val myAAC = RecordingStorage.getM4aFile(appContext, fileName)

                            AudioEncoder.encodePcmToAac(myAAC, audioFile)

                            val audioTrack = MovieCreator.build(myAAC.absolutePath)
                            localM4u.addTrack(audioTrack.tracks[0])
                        }
                    }

                    // and finally now write everything to disk
                    val out = DefaultMp4Builder().build(localM4u)
                    val fos = FileOutputStream(RecordingStorage.getMp4File(fileName))
                    // use closes the stream even when writing throws.
                    fos.use { out.writeContainer(it.channel) }
                    showToast(activity, R.string.camera_recording_done)

                } catch (e: Exception) {
                    Timber.e(e, "endRecord error")
                    Crashlytics.logException(e)
                    // On any failure the raw file is deleted; on success it is left in place.
                    tempVideoFile.delete()
                    showToast(activity, R.string.camera_recording_error)
                }

            } else {
                tempVideoFile.delete()
                showToast(activity, R.string.camera_recording_cancelled)
            }

        }
    }

    /**
     * Shared between messages and touched only on the UI thread through runOnUiThread.
     */
    private var toast: Toast? = null

    private fun showToast(activity: Activity, messageRes: Int) {
        activity.runOnUiThread(ShowToastTask(activity, messageRes))
    }

    private class ShowToastTask(private val activity: Activity, private val messageRes: Int) : Runnable {

        override fun run() {
            toast = ToastHelper.show(toast, activity, messageRes, Toast.LENGTH_SHORT)
        }
    }
}
