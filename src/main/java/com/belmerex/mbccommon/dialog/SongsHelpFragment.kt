/*
 * Builds the HTML intro for the songs help dialog. It has a heading, two lines that each pair an
 * inline icon with its text, then the long-press and remote notes as separate paragraphs. Each
 * icon is loaded as a bitmap drawable and scaled to 15×15. It is then compressed to PNG and
 * base64-encoded into IMAGE_TEMPLATE.
 */
package com.belmerex.mbccommon.dialog

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.Base64
import com.belmerex.core.util.getDrawableCompat
import com.belmerex.mbccommon.R
import java.io.ByteArrayOutputStream

class SongsHelpFragment : CamerasHelpDialogFragment() {

    override fun getIntroText(): String {

        val playText = getString(R.string.songs_help_play_text)
        val cameraText = getString(R.string.songs_help_camera_text)
        val longPressText = getString(R.string.songs_help_long_press_to_delete)
        val remoteDisabledText = getString(R.string.songs_help_remote_impossible_text)

        // Icons are embedded in the HTML as base64-encoded PNGs
        val stream = ByteArrayOutputStream()
        // The cast requires a bitmap-backed drawable; any other drawable type throws
        // ClassCastException here.
        val playDeviceDrawable: BitmapDrawable = context.getDrawableCompat(R.drawable.play_device_resgen) as BitmapDrawable
        // filter false scales by nearest neighbour, while the camera icon below passes true for
        // bilinear filtering.
        val playDeviceImageBlob = Bitmap.createScaledBitmap(
                playDeviceDrawable.bitmap,
                15,
                15,
                false)
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        playDeviceImageBlob.compress(Bitmap.CompressFormat.PNG, 100, stream)
        // Base64.DEFAULT inserts line breaks into the encoded string.
        val playDeviceImage = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)

        // A separate stream, so the camera icon's bytes are not appended after the device icon's.
        val stream1 = ByteArrayOutputStream()
        val playCameraDrawable: BitmapDrawable = context.getDrawableCompat(R.drawable.play_camera_resgen) as BitmapDrawable
        val playCameraImageBlob = Bitmap.createScaledBitmap(
                playCameraDrawable.bitmap,
                15,
                15,
                true)
        playCameraImageBlob.compress(Bitmap.CompressFormat.PNG, 100, stream1)
        val playCameraImage = Base64.encodeToString(stream1.toByteArray(), Base64.DEFAULT)

        var text = String.format(SPAN_TEMPLATE, TEXT_COLOR, LARGE_TEXT_SIZE,
                getString(R.string.songs_help_head_text)) + "<br/><br/>"

        // Two spaces separate each icon from its text on the same line.
        text += String.format(IMAGE_TEMPLATE, playDeviceImage) + "  "
        text += String.format(SPAN_TEMPLATE, TEXT_COLOR, LARGE_TEXT_SIZE, playText) + "<br/>"

        text += String.format(IMAGE_TEMPLATE, playCameraImage) + "  "
        text += String.format(SPAN_TEMPLATE,
                TEXT_COLOR, LARGE_TEXT_SIZE,
                cameraText) + "<br/><br/>"

        text += String.format(SPAN_TEMPLATE,
                TEXT_COLOR, LARGE_TEXT_SIZE,
                longPressText) + "<br/><br/>"

        text += String.format(SPAN_TEMPLATE,
                TEXT_COLOR, LARGE_TEXT_SIZE,
                remoteDisabledText) + "<br/>"

        return text
    }

    companion object {
        /**
         * Takes no arguments; all content comes from resources in getIntroText.
         */
        fun newInstance(): SongsHelpFragment {
            return SongsHelpFragment()
        }
    }
}
