/*
 * Shows a list of DP2PClient cameras in a RecyclerView, one CameraLayout per row. Each holder's
 * layout is set to QVGA quality once when it is created, and gets this row's client on every bind.
 * Taps go to the OnCameraClickListener with the camera and the holder's current position.
 * setCameras replaces the whole list and redraws every row.
 */
package com.belmerex.mbccommon.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.belmerex.mbccommon.R2
import com.belmerex.mbccommon.p2p.DP2PClient
import com.belmerex.mbccommon.view.CameraLayout
import com.belmerex.mbccommon.view.CameraView

class CameraAdapter(private var mDataset: List<DP2PClient>,
                    private val mOnCameraClickListener: OnCameraClickListener): RecyclerView.Adapter<CameraAdapter.CameraViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CameraViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R2.layout.item_mosaic, parent, false)
        val holder = CameraViewHolder(itemView)
        val cameraLayout = holder.itemView.findViewById<CameraLayout>(R2.id.cameraLayout)
        // Quality is set only here, because holders are reused and binding changes only the
        // client.
        cameraLayout.quality = CameraView.ImageSize.SIZE_QVGA
        return holder
    }

    override fun onBindViewHolder(holder: CameraViewHolder, position: Int) {
        val camera = mDataset[position]
        val cameraLayout = holder.itemView.findViewById<CameraLayout>(R2.id.cameraLayout)
        cameraLayout.setDP2PClient(camera)
        holder.itemView.findViewById<CameraLayout>(R2.id.cameraLayout).setOnClickListener {
            // adapterPosition is read when the tap happens, not when the row is bound, so it
            // follows rows that have moved since binding.
            mOnCameraClickListener.onCameraClick(camera, holder.adapterPosition)
        }
    }

    override fun getItemCount() = mDataset.size

    fun setCameras(cameras: List<DP2PClient>) {
        this.mDataset = cameras
        // The list is replaced as a whole with no diff, so every visible row is bound again.
        notifyDataSetChanged()
    }

    class CameraViewHolder(view: View): RecyclerView.ViewHolder(view)
    interface OnCameraClickListener {
        fun onCameraClick(camera: DP2PClient, position: Int)
    }
}
