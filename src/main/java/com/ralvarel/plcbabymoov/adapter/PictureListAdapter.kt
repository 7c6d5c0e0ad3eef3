/*
 * Lists picture files in a RecyclerView. Each row shows a Picasso thumbnail and the file's
 * last-modified time, formatted with one date-time formatter made at construction. The adapter
 * keeps its own copy of the caller's list, and remove swaps in a filtered copy and then redraws
 * every row. Clicks and long clicks report the bound position and file to the listener.
 */
package com.ralvarel.plcbabymoov.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.ViewIds
import com.belmerex.mbccommon.helpers.DateFormats
import com.makeramen.roundedimageview.RoundedImageView
import timber.log.Timber
import java.io.File
import java.sql.Date
import java.text.SimpleDateFormat
import java.util.ArrayList

/**
 * RecyclerView adapter class for pictures list;
 */
class PictureListAdapter(private val context: Context, myDataset: List<File>, private val listener: PictureClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var pictures: List<File>?
    private val dateFormat : SimpleDateFormat

    init {
        // Copies the list so that later changes to the caller's list do not change what the
        // adapter shows.
        this.pictures = ArrayList(myDataset)
        dateFormat = DateFormats.dateTimeFormat()
    }

    interface PictureClickListener {
        fun onPictureClick(position: Int, imageFile: File)
        fun onPictureLongClick(position: Int, imageFile: File)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)
    }

    /**
     * Every row's menu button is hidden, so the row offers only click and long click.
     */
    fun createHolder(parent: ViewGroup, viewType: Int): PictureViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_picture_list, parent, false)
        //todo insert menu here
        val holder = PictureViewHolder(view)
        (holder.itemView.findViewById(ViewIds.Id.buttonMenu) as ImageButton).visibility = View.GONE
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindHolder(holder as PictureViewHolder, position)
    }

    fun bindHolder(holder: PictureViewHolder, position: Int) {
        Timber.d("onBindViewHolder")
        // The row's file is taken by bind position, which stays valid because remove redraws every
        // row.
        val imageFile = pictures!![position]
        (holder.itemView.findViewById(ViewIds.Id.textView) as TextView).text = dateFormat.format(Date(imageFile.lastModified()))
        // fit() scales the image to the view's measured size, and the placeholder shows until
        // loading finishes.
        Picasso.with(context).load(imageFile).placeholder(R.drawable.camera_placeholder_resgen).fit().into(holder.itemView.findViewById(ViewIds.Id.imageView) as RoundedImageView)
        // The position and file are captured at bind time, and the full rebind after remove keeps
        // them in step with the list.
        holder.itemView.setOnClickListener({ v ->
            listener.onPictureClick(position, imageFile)
            //on picture clicked callback
        })
        holder.itemView.setOnLongClickListener { v ->
            //on picture long clicked callback
            listener.onPictureLongClick(position, imageFile)
            // Consumed, so releasing the finger does not also click the row.
            true
        }
    }

    override fun getItemCount(): Int {
        return pictures!!.size
    }

    /** Drops a deleted picture, so the grid no longer shows it. */
    fun remove(imageFile: File) {
        // Drops the first entry equal to imageFile, with File equality by path. If no entry
        // matches, the list is unchanged but every row is still redrawn.
        pictures = pictures!!.minus(imageFile)
        notifyDataSetChanged()
    }

    class PictureViewHolder(view: View) : RecyclerView.ViewHolder(view)

    companion object {

        private val TAG = PictureListAdapter::class.java.simpleName
    }
}
