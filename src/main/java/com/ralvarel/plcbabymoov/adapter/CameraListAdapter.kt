/*
 * Shows the cameras of a live Realm result as RecyclerView rows, or a single "add camera" row when
 * that result is empty. getItemCount sets the empty flag that getItemViewType then reads, so every
 * row takes the same view type. onBindViewHolder fills each camera row with its name, its cached
 * preview loaded through Picasso, and a status dot or spinner. It also sends row clicks and popup
 * menu picks to a listener that is held only weakly. Assigning connectedUid redraws every row, and
 * while it is set the dot shows whether each camera matches that uid.
 */
package com.ralvarel.plcbabymoov.adapter

import android.content.Context
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.ViewIds
import com.belmerex.mbccommon.helpers.PreviewCache
import com.belmerex.mbccommon.model.Babycamera
import com.makeramen.roundedimageview.RoundedImageView
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults
import java.lang.ref.WeakReference
import me.zhanghai.android.materialprogressbar.MaterialProgressBar

/**
 * Handles display of the cameras list
 */
class CameraListAdapter(context: Context, cameras: RealmResults<Babycamera>
                        , cameraClickListener: CameraActionListener
) : RealmRecyclerViewAdapter<Babycamera, RecyclerView.ViewHolder>(
    context, cameras, true) {

    /**
     * A weak reference keeps the adapter from holding the listener alive; once the listener is
     * collected, every callback below is skipped.
     */
    private val listenerRef: WeakReference<CameraActionListener> = WeakReference(cameraClickListener)

    /**
     * When not empty, the status dot compares each camera's uid with this value instead of using
     * the camera's statut, and each assignment rebinds all rows.
     */
    var connectedUid: String = ""
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Only getItemCount writes this, and it is true while the Realm result holds zero cameras.
     */
    var empty: Boolean = false
        get
        private set

    interface CameraActionListener {
        fun onCameraSelected(position: Int, pcamera: Babycamera)
        fun onCameraRemove(uid: String)
        fun onCameraRename(uid: String, name: String)
        fun onAddCameraClick()
    }
    /**
     * Each camera holder gets one PopupMenu, anchored on its menu button, which is built here and
     * reused on every later bind of that holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        val viewHolder: RecyclerView.ViewHolder
        if (viewType == cameraType) {
            val cameraView = LayoutInflater.from(parent.context).inflate(R.layout.item_camera_list, parent, false)
            val menuButton = cameraView.findViewById(ViewIds.Id.buttonMenu) as ImageButton
            val popupMenu = PopupMenu(context, menuButton)
            popupMenu.getMenuInflater().inflate(R.menu.item_camera, popupMenu.menu)
            viewHolder = CameraViewHolder(cameraView, popupMenu)
        } else {
            val addCameraView = LayoutInflater.from(parent.context).inflate(R.layout.item_camera_list_add_camera, parent, false)
            viewHolder = AddCameraViewHolder(addCameraView)
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CameraViewHolder) {
            // The camera is read at the holder's adapter position rather than the position
            // argument, and if no item is found the row is left as it was.
            val pcamera = getItem(holder.adapterPosition)
            if (pcamera != null) {
                //calculate view
                (holder.itemView.findViewById(ViewIds.Id.textView) as TextView).setText(pcamera.toString())
                val previewFile = PreviewCache.getPreviewFile(context, pcamera.uid)
                // If the image already shows something and a preview exists, the preview is loaded
                // without a placeholder or fade so the old picture is replaced without flicker.
                // Otherwise the placeholder is shown, and with no preview file a null path is
                // loaded so that only the placeholder appears.
                if ((holder.itemView.findViewById(ViewIds.Id.imageView) as RoundedImageView).drawable != null && previewFile != null) {
                    com.squareup.picasso.Picasso.with(context).load(previewFile).noPlaceholder().noFade().into(holder.itemView.findViewById(ViewIds.Id.imageView) as RoundedImageView)
                } else {
                    (if (previewFile != null) com.squareup.picasso.Picasso.with(context).load(previewFile) else com.squareup.picasso.Picasso.with(context).load(null as String?)).placeholder(R.drawable.camera_placeholder_resgen).into(holder.itemView.findViewById(ViewIds.Id.imageView) as RoundedImageView)
                }
                // adapterPosition is read when the click happens, so it reflects any move since
                // the bind, while pcamera is the camera captured here.
                holder.itemView.setOnClickListener { v -> listenerRef.get()?.onCameraSelected(holder.adapterPosition, pcamera) }
                (holder.itemView.findViewById(ViewIds.Id.buttonMenu) as ImageButton).visibility = View.VISIBLE
                // Closes any popup still open from this recycled holder's earlier camera before
                // the holder is rebound.
                holder.popupMenu.dismiss()
                (holder.itemView.findViewById(ViewIds.Id.buttonMenu) as ImageButton).setOnClickListener {
                    // The item listener is set on each button press so it acts on the camera bound
                    // now. Returning false leaves the click unconsumed.
                    holder.popupMenu.setOnMenuItemClickListener { menuItem ->
                        if (menuItem.itemId == R.id.menu_remove_camera) {
                            listenerRef.get()?.onCameraRemove(pcamera.uid)
                        } else if (menuItem.itemId == R.id.menu_rename_camera) {
                            listenerRef.get()?.onCameraRename(pcamera.uid, pcamera.name)
                        }
                        false
                    }
                    holder.popupMenu.show()
                }
                // set statut colors 
                if (!TextUtils.isEmpty(connectedUid)) {
                    (holder.itemView.findViewById(ViewIds.Id.progressBar) as MaterialProgressBar).visibility = View.INVISIBLE
                    (holder.itemView.findViewById(ViewIds.Id.imageViewStatus) as ImageView).visibility = View.VISIBLE
                    // A camera that matches connectedUid gets the connected dot, and every other
                    // camera gets the disconnected dot.
                    if (pcamera.compareUid(connectedUid)) {
                        (holder.itemView.findViewById(ViewIds.Id.imageViewStatus) as ImageView).setImageResource(R.drawable.shape_circle_connected)
                    } else {
                        (holder.itemView.findViewById(ViewIds.Id.imageViewStatus) as ImageView).setImageResource(R.drawable.shape_circle_disconnected)
                    }
                } else {
                    // Without a connected uid, STATUT_UPDATING shows the spinner instead of the
                    // dot. ONLINE and OFFLINE pick the dot image, and any other statut leaves the
                    // image as the recycled view had it.
                    if (pcamera.statut != Babycamera.STATUT_UPDATING) {
                        (holder.itemView.findViewById(ViewIds.Id.progressBar) as MaterialProgressBar).visibility = View.INVISIBLE
                        (holder.itemView.findViewById(ViewIds.Id.imageViewStatus) as ImageView).visibility = View.VISIBLE
                        if (pcamera.statut == Babycamera.STATUT_ONLINE) (holder.itemView.findViewById(ViewIds.Id.imageViewStatus) as ImageView).setImageResource(R.drawable.shape_circle_connected) else if (pcamera.statut == Babycamera.STATUT_OFFLINE) (holder.itemView.findViewById(ViewIds.Id.imageViewStatus) as ImageView).setImageResource(R.drawable.shape_circle_disconnected)
                    } else {
                        (holder.itemView.findViewById(ViewIds.Id.progressBar) as MaterialProgressBar).visibility = View.VISIBLE
                        (holder.itemView.findViewById(ViewIds.Id.imageViewStatus) as ImageView).visibility = View.INVISIBLE
                    }
                }
            }
        } else if (holder is AddCameraViewHolder) {
            // The add-camera row only forwards its click to the listener.
            holder.itemView.setOnClickListener { v -> listenerRef.get()?.onAddCameraClick() }
        }
    }

    /**
     * The type comes from the empty flag, not from position, so the lone add row and camera rows
     * never appear together.
     */
    override fun getItemViewType(position: Int): Int {
        return if (empty)
            addCameraType
        else
            cameraType
    }

    /**
     * For example, 0 cameras gives empty = true and a count of 1, which is the add row, while 3
     * cameras gives empty = false and a count of 3.
     */
    override fun getItemCount(): Int {
        val itemCount = super.getItemCount()
        empty = if (itemCount == 0) true else false
        return if (itemCount == 0) 1 else itemCount
    }

    /**
     * This is a linear scan over the adapter's data. It returns the first matching index, or -1
     * when no uid matches, which includes a null uid. It throws if the adapter has no data.
     */
    fun indexOfUid(uid: String?): Int {
        for ((index, camera) in data!!.withIndex()) {
            if (camera.uid.equals(uid)) {
                return index
            }
        }
        return -1
    }

    /**
     * Carries the PopupMenu created in onCreateViewHolder so bindings can reuse it.
     */
    class CameraViewHolder(view: View, val popupMenu: PopupMenu) : RecyclerView.ViewHolder(view)

    class AddCameraViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * The two view type values are exposed through read-only getters.
     */
    companion object {

        private val cameraViewType = 0
        private var addCameraViewType = 1 //last one

        val cameraType: Int
            get() = cameraViewType

        val addCameraType: Int
            get() = addCameraViewType
    }

}
