// Stands in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic), which
// kotlin-maven-plugin no longer has: the views of res/layout/fragment_scan_camera.xml, looked up by id on
// the fragment's view. Like the plugin's properties, a view that is not there (no view yet, or another
// layout) comes back as null rather than throwing here.
@file:Suppress("UNCHECKED_CAST")

package kotlinx.android.synthetic.main.fragment_scan_camera

import android.support.v4.app.Fragment
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.ralvarel.plcbabymoov.R

private fun <T> Fragment.findView(id: Int): T = view?.findViewById<View>(id) as T

val Fragment.mCompoundBarcodeView: FrameLayout get() = findView(R.id.mCompoundBarcodeView)
val Fragment.mButton: Button get() = findView(R.id.mButton)
