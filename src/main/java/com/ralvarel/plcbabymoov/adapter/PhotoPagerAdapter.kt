/*
 * Pages through a list of image files in a ViewPager, each page being a zoomable PhotoView that
 * Picasso fills. Pages are added to the container on demand and removed when destroyed. The page
 * view itself is the key object, which isViewFromObject matches by identity.
 */
package com.ralvarel.plcbabymoov.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import com.squareup.picasso.Picasso
import java.io.File

class PhotoPagerAdapter(private val context: Context, private val photos: List<File>?) : PagerAdapter() {

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        return createPhotoView(container, position)
    }

    override fun getCount(): Int {
        // A null list throws here.
        return photos!!.size
    }

    fun createPhotoView(container: ViewGroup, position: Int): View {
        val photoView = uk.co.senab.photoview.PhotoView(container.context)
        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        Picasso.with(context).load(photos!![position]).into(photoView)
        return photoView
    }

    fun getPhoto(position: Int): File? {
        // This is a bounds-checked lookup that returns null for a null list or a position outside
        // 0 until size.
        return if (photos != null && position >= 0 && position < photos.size) photos[position] else null
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }
}
