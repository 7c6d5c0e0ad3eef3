// Stands in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic), which
// kotlin-maven-plugin no longer has: the views of res/layout/view_camera_control.xml, looked up by id on
// the receiver view. Like the plugin's properties, a view that is not there (no view yet, or another
// layout) comes back as null rather than throwing here.
@file:Suppress("UNCHECKED_CAST")

package kotlinx.android.synthetic.main.view_camera_control.view

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import com.belmerex.mbccommon.view.ToggleImageButton
import com.ralvarel.plcbabymoov.R

private fun <T> View.findView(id: Int): T = findViewById<View>(id) as T

val View.mViewTransparent: View get() = findView(R.id.mViewTransparent)
val View.mArcLayout: LinearLayout get() = findView(R.id.mArcLayout)
val View.mToggleImageButtonSpeaker: ToggleImageButton get() = findView(R.id.mToggleImageButtonSpeaker)
val View.mToggleImageButtonSong: ToggleImageButton get() = findView(R.id.mToggleImageButtonSong)
val View.mToggleImageButtonRecord: ToggleImageButton get() = findView(R.id.mToggleImageButtonRecord)
val View.mImageButtonPhoto: ImageButton get() = findView(R.id.mImageButtonPhoto)
val View.mToggleImageButtonLight: ToggleImageButton get() = findView(R.id.mToggleImageButtonLight)
val View.mToggleImageButtonTalk: ToggleImageButton get() = findView(R.id.mToggleImageButtonTalk)
val View.mImageButtonHelp: ImageButton get() = findView(R.id.mImageButtonHelp)
