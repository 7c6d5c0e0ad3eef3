/*
 * Lists recorded video files in a RecyclerView, showing a frame thumbnail and the last-modified
 * time for each row. bindHolder builds "video:<absolute path>" addresses, which Picasso sends to
 * VideoRequestHandler because it claims that scheme, and that handler asks ThumbnailUtils for a
 * mini thumbnail. The Picasso instance lives in the companion, so every adapter after the first
 * reuses it. List copying, removal and click reporting work as in the picture list.
 */
package com.ralvarel.plcbabymoov.adapter

import android.content.Context
import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import com.squareup.picasso.RequestHandler
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.ViewIds
import com.belmerex.mbccommon.helpers.DateFormats
import com.makeramen.roundedimageview.RoundedImageView
import java.io.File
import java.sql.Date
import java.text.SimpleDateFormat
import java.util.ArrayList

/**
 * RecyclerView adapter class for videos list;
 */
class VideoListAdapter(context : Context, myDataset : List<File>, private val listener : VideoClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var videoFiles : List<File>?
    private val picasso : Picasso
    private val dateFormat : SimpleDateFormat
    /**
     * Only the handler of the adapter that first builds the shared Picasso is registered with it.
     */
    private val requestHandler = VideoRequestHandler()

    init {
        // picasso gets requestHandler so that "video:" paths are handled by VideoRequestHandler. It is
        // built once and shared, since each Picasso keeps its own threads and cache.
        picasso  = sharedPicasso ?: Picasso.Builder(context.applicationContext).addRequestHandler(requestHandler).build().also { sharedPicasso = it }
        // Copies the caller's list so that only remove changes what is shown.
        this.videoFiles = ArrayList(myDataset)
        dateFormat = DateFormats.dateTimeFormat()
    }

    interface VideoClickListener {
        fun onVideoClick(position : Int, videoFile : File)
        fun onVideoLongClick(position : Int, videoFile: File)
    }


    class VideoViewHolder(view: View) : RecyclerView.ViewHolder(view)


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        bindHolder(holder as VideoViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)
    }

    /**
     * The second argument carries the view type and is ignored. Rows reuse the picture list layout
     * with the menu button hidden.
     */
    fun createHolder(parent : ViewGroup, position : Int) : VideoViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_picture_list, parent, false)
        //todo insert menu here
        val holder = VideoViewHolder(view)
        // If the layout has no menu button, the !! on the next line throws.
        val deleteButton = view.findViewById(ViewIds.Id.buttonMenu) as ImageButton?
        deleteButton!!.visibility = View.GONE
        return holder
    }

    fun bindHolder(holder: VideoViewHolder, position : Int) {
        val videoFile = videoFiles!![position]
        (holder.itemView.findViewById(ViewIds.Id.textView) as TextView?)!!.setText(dateFormat.format(Date(videoFile.lastModified())))
        // For example, /sdcard/a.mp4 becomes "video:/sdcard/a.mp4", whose scheme is "video" and
        // whose path is /sdcard/a.mp4, which the handler reads back.
        picasso.load(VideoRequestHandler.scheme + ":" + videoFile.absolutePath).placeholder(R.drawable.camera_placeholder_resgen).fit().into(holder.itemView.findViewById(ViewIds.Id.imageView) as RoundedImageView)

        // Position and file are fixed at bind time and stay correct because remove rebinds all
        // rows.
        holder.itemView.setOnClickListener({ v -> listener.onVideoClick(position, videoFile)
            //on picture clicked callback
        })
        holder.itemView.setOnLongClickListener( { v->
            //on picture long clicked callback
            listener.onVideoLongClick(position, videoFile)
            // Consumed, so releasing the finger does not also click the row.
            true
        })
    }

    override fun getItemCount(): Int {
        return videoFiles!!.size
    }

    /** Drops a deleted recording, so the grid no longer shows it. */
    fun remove(videoFile: File) {
        // Removes the first entry equal by path, then redraws every row even when nothing matched.
        videoFiles = videoFiles!!.minus(videoFile)
        notifyDataSetChanged()
    }

    class VideoRequestHandler : RequestHandler() {


        /**
         * Only the "video" scheme is claimed, so other requests go to Picasso's built-in handlers.
         */
        override fun canHandleRequest(data: Request): Boolean {
            return scheme == data.uri.scheme
        }

        override fun load(data: Request, flags: Int): RequestHandler.Result {
            // Decodes a frame of the file at the URI's path as a mini-sized thumbnail, run on
            // Picasso's worker thread, and the result is reported as loaded from disk.
            val bitmap = ThumbnailUtils.createVideoThumbnail(data.uri.path, MediaStore.Video.Thumbnails.MINI_KIND)
            return RequestHandler.Result(bitmap, Picasso.LoadedFrom.DISK)
        }

        companion object {
            val scheme = "video"
        }
    }

    companion object {

        private val TAG = VideoListAdapter::class.java.simpleName
        /**
         * Built from the application context on first use, so the shared instance does not hold on
         * to any single screen.
         */
        private var sharedPicasso: Picasso? = null
    }
}
