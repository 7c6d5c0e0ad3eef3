// Stands in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic), which
// kotlin-maven-plugin no longer has: the views of res/layout/fragment_check_firmware.xml, looked up by id on
// the fragment's view. Like the plugin's properties, a view that is not there (no view yet, or another
// layout) comes back as null rather than throwing here.
@file:Suppress("UNCHECKED_CAST")

package kotlinx.android.synthetic.main.fragment_check_firmware

import android.support.v4.app.Fragment
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.ralvarel.plcbabymoov.R

private fun <T> Fragment.findView(id: Int): T = view?.findViewById<View>(id) as T

val Fragment.textViewCurrentVersion: TextView get() = findView(R.id.textViewCurrentVersion)
val Fragment.textViewLastUpdate: TextView get() = findView(R.id.textViewLastUpdate)
val Fragment.textViewNewUpdate: TextView get() = findView(R.id.textViewNewUpdate)
val Fragment.buttonUpdate: Button get() = findView(R.id.buttonUpdate)
val Fragment.progressBarIndeterminate: ProgressBar get() = findView(R.id.progressBarIndeterminate)
val Fragment.progressBar: ProgressBar get() = findView(R.id.progressBar)
val Fragment.textViewMessage: TextView get() = findView(R.id.textViewMessage)
