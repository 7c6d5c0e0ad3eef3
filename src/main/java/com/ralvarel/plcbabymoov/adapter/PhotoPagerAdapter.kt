package com.ralvarel.plcbabymoov.adapter

import android.content.Context
import android.support.v4.view.ab
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.d.b.t
import java.io.File

class PhotoPagerAdapter(private val context: Context, private val photos: List<File>?) : ab() {

    override fun a(container: ViewGroup, position: Int): Any {
        return createPhotoView(container, position)
    }

    override fun b(): Int {
        return photos!!.size
    }

    fun createPhotoView(container: ViewGroup, position: Int): View {
        val photoView = uk.co.a.a.d_2(container.context)
        // -1 is MATCH_PARENT for both width and height.
        container.addView(photoView, -1, -1)
        val p = t.a(context)
        p.a(photos!![position]).a(photoView as ImageView);
        // The view itself is returned as the page key.
        return photoView
    }

    fun getPhoto(position: Int): File? {
        // Out of range positions or a null list give null.
        return if (photos != null && position >= 0 && position < photos.size) photos[position] else null
    }

    override fun a(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun a(view: View, `object`: Any): Boolean {
        // Identity comparison works because each page's key is its own view.
        return view === `object`
    }
}
