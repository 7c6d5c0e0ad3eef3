/*
 * Starts and finishes camera recordings and turns them into MP4 files. startRecording gives the
 * video saver a base name built from the current time, and on API 18 or later also gives it to the
 * audio saver. endRecord hands a CountDownLatch to the video thread and waits for it, throws away
 * clips under two seconds, then muxes the raw H.264 file with an AAC track encoded from the audio
 * saver's PCM file. Results are shown as toasts on the UI thread, and one shared Toast field
 * carries the last toast between calls.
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
import com.belmerex.mbccommon.stream.VideoThread
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object CameraRecorder {
    private val TAG = CameraRecorder::class.java.simpleName

    /**
     * Last toast, read and replaced only inside ToastTask on the UI thread.
     */
    private var toast: Toast? = null

    /**
     * Savers write a named file, expose it through getFile, and receive a latch through setLatch.
     */
    interface RecordingCallback {
        fun save(context: Context, baseName: String): Boolean
        fun getFile(): File?
        fun setLatch(latchValue: CountDownLatch?)
    }

    /**
     * @return true if launched
     */
    fun startRecording(context: Context, videoFileSaver: RecordingCallback?, audioFileSaver: RecordingCallback?): Boolean {
        val startTime = Date()
        // Both savers get this one name, so the video and audio files of a recording share it.
        val baseName = DateFormats.fileNameFormat().format(startTime)
        var ret = false

        // Returns true whenever a video saver exists; the Boolean from save is not checked.
        videoFileSaver?.let {
            it.save(context, baseName)
            ret = true

            // Audio is recorded only along with video and only on API 18 or later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && audioFileSaver != null) {
                audioFileSaver.save(context, baseName)
            }
        }

        return ret
    }

    fun endRecord(activity: Activity, videoFileSaver: RecordingCallback?, audioFileSaver: RecordingCallback?, recordStartTime: Long) {
        var duration: Long = 0
        var inputFile: File? = null

        if (videoFileSaver != null) {
            // Duration is measured only for a VideoThread; any other saver leaves inputFile null,
            // so the method returns early.
            if (videoFileSaver is VideoThread) {
                duration = System.currentTimeMillis() - recordStartTime
            }

            if (videoFileSaver is VideoThread) {
                inputFile = videoFileSaver.getFile()

                // await returns when the thread counts the latch down or after 10 seconds, and the
                // method goes on in both cases.
                val latch = CountDownLatch(1)
                videoFileSaver.setLatch(latch)
                try {
                    latch.await(10, TimeUnit.SECONDS)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            }
        }

        if (inputFile == null) {
            return
        }

        // For example, stopping after 1500 ms deletes the raw file and shows the cancelled toast.
        if (duration < 2000) {
            inputFile.delete()
            showToast(activity, R.string.camera_recording_cancelled)
            return
        }

        val inputFileName = inputFile.name
        // Base name is everything before the first dot, e.g. "clip.h264" gives "clip", and it
        // names the m4a and mp4 outputs.
        val dotIndex = inputFileName.indexOf(".")
        val baseName = inputFileName.substring(0, dotIndex)

        try {
            val movie = Movie()
            val h264Track = FileDataSourceImpl(inputFile)
            val track = H264TrackImpl(h264Track, "fre", -1, -1)
            movie.addTrack(track)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (audioFileSaver != null) {
                    audioFileSaver.getFile()?.let {
                        audioFileSaver.setLatch(null)
                        val aacFile = RecordingStorage.getM4aFile(activity.applicationContext, baseName)

                        // PCM is encoded into the m4a file, which is then reopened so its first
                        // track can join the video track.
                        AudioEncoder.encodePcmToAac(aacFile, it)

                        val movie2 = MovieCreator.build(aacFile.absolutePath)
                        val soundTrack = movie2.tracks.get(0)
                        movie.addTrack(soundTrack)
                    }
                }
            }

            val mp4 = DefaultMp4Builder().build(movie)
            val ch = FileOutputStream(RecordingStorage.getMp4File(baseName)).channel
            mp4.writeContainer(ch)

            timber.log.Timber.d(TAG, "endRecord file wrote")
            showToast(activity, R.string.camera_recording_done)
        } catch (e: Exception) {
            timber.log.Timber.e(e, "endRecord error")
            Crashlytics.logException(e)
            inputFile.delete()
            showToast(activity, R.string.camera_recording_error)
        }

    }

    /**
     * Posts through runOnUiThread, so endRecord can be called from a background thread.
     */
    private fun showToast(activity: Activity, resId: Int) {
        activity.runOnUiThread(ToastTask(activity, resId))
    }

    private class ToastTask internal constructor(private val activity: Activity, private val resId: Int) : Runnable {

        override fun run() {
            toast = fr.openium.androkit.helper.ToastHelper.show(toast, activity, resId, Toast.LENGTH_SHORT)
        }
    }

}
