/*
 * Plays the video whose Uri arrives in the launching intent and closes the screen once playback
 * completes. createIntent stores that Uri under PreferenceKeys.fileKey, which is the same key
 * onCreate reads, so callers should build the intent through it.
 */
package com.ralvarel.plcbabymoov.activity

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MotionEvent
import android.view.View
import android.widget.VideoView
import com.ralvarel.plcbabymoov.R
import com.belmerex.mbccommon.PreferenceKeys

/**
 * Play video and finish activity at the end of the video
 */
class ActivityVideo : AppCompatActivity(), MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, View.OnTouchListener {

    private lateinit var videoView: VideoView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_video)

        // The result is null when the intent carries no extras or no Uri under fileKey.
        val uri = intent.extras?.getParcelable<Uri>(PreferenceKeys.fileKey)

        videoView = findViewById<VideoView>(R.id.activity_video_VideoView)!!
        videoView.setOnCompletionListener(this)
        videoView.setOnPreparedListener(this)
        videoView.setOnTouchListener(this)
        videoView.setVideoURI(uri)
        // VideoView accepts start before preparation finishes and begins playing once the media is
        // prepared.
        videoView.start()
    }

    override fun onCompletion(mp: MediaPlayer) {
        // Completion of playback is the only path here that closes the screen.
        finish()
    }

    override fun onPrepared(mediaPlayer: MediaPlayer) {
        // Nothing
    }

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        // Returning false leaves touches unconsumed, so the view's own touch handling still runs.
        return false
    }

    companion object {

        fun createIntent(context: Context, uri: Uri): Intent {
            val intent = Intent(context, ActivityVideo::class.java)
            intent.putExtra(PreferenceKeys.fileKey, uri)
            return intent
        }
    }
}
