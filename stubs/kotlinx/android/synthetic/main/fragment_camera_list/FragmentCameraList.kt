// Stands in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic), which
// kotlin-maven-plugin no longer has: the views of res/layout/fragment_camera_list.xml, looked up by id on
// the fragment's view. Like the plugin's properties, a view that is not there (no view yet, or another
// layout) comes back as null rather than throwing here.
@file:Suppress("UNCHECKED_CAST")

package kotlinx.android.synthetic.main.fragment_camera_list

import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.widget.RatingView

private fun <T> Fragment.findView(id: Int): T = view?.findViewById<View>(id) as T

val Fragment.recyclerView: RecyclerView get() = findView(R.id.recyclerView)
val Fragment.swipeRefreshLayout: SwipeRefreshLayout get() = findView(R.id.swipeRefreshLayout)
val Fragment.ratingView: RatingView get() = findView(R.id.ratingView)
