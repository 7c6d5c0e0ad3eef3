// Stands in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic), which
// kotlin-maven-plugin no longer has: the views of res/layout/fragment_songs.xml, looked up by id on
// the fragment's view. Like the plugin's properties, a view that is not there (no view yet, or another
// layout) comes back as null rather than throwing here.
@file:Suppress("UNCHECKED_CAST")

package kotlinx.android.synthetic.main.fragment_songs

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.ralvarel.plcbabymoov.R

private fun <T> Fragment.findView(id: Int): T = view?.findViewById<View>(id) as T

val Fragment.mImageButtonPlay: ImageButton get() = findView(R.id.mImageButtonPlay)
val Fragment.mSeekBarTime: SeekBar get() = findView(R.id.mSeekBarTime)
val Fragment.mTimeTextView: TextView get() = findView(R.id.mTimeTextView)
val Fragment.mImageViewUpload: ImageView get() = findView(R.id.mImageViewUpload)
val Fragment.recyclerView: RecyclerView get() = findView(R.id.recyclerView)
