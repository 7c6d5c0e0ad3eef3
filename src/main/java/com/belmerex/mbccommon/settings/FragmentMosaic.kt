/*
 * Shows every stored camera as a tile in a grid and lets the user open a connected camera or start
 * connecting to one. onActivityCreated loads all Babycamera records from Realm. For each uid it
 * reuses the client registered in ClientRegistry or creates a new video-only DP2PClient, and
 * collects them into clients. The number of cameras picks one or two columns, and updateAdapter
 * hands the list to a CameraAdapter. Clicks come back through onCameraClick. The adapter reference
 * is dropped in onDestroyView so the next view gets its own adapter.
 */
package com.belmerex.mbccommon.settings

import android.graphics.Point
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.View
import com.belmerex.core.flags.BaseFragment
import com.belmerex.mbccommon.R
import com.belmerex.mbccommon.adapter.CameraAdapter
import com.belmerex.mbccommon.connection.ClientRegistry
import com.belmerex.mbccommon.model.Babycamera
import com.belmerex.mbccommon.p2p.DP2PClient
import com.belmerex.mbccommon.stream.StreamMode
import kotlinx.android.synthetic.main.fragment_mosaic.*

class FragmentMosaic : BaseFragment(), CameraAdapter.OnCameraClickListener {

    // The hosting activity must implement this, because onCameraClick casts the activity to it and
    // a host without it throws ClassCastException.
    interface OnCameraSwitchListener {
        fun onCameraSwitched(uid: String)
    }

    override fun getLayoutResId(): Int = R.layout.fragment_mosaic

    // Rebuilt on every onActivityCreated; the adapter is given this same list object.
    private var clients: MutableList<DP2PClient> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        clients = mutableListOf()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView.setHasFixedSize(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity.windowManager.defaultDisplay.getSize(Point())

        // Emptied before refilling so a second onActivityCreated does not list each camera twice.
        clients.clear()
        getRealm()!!.where(Babycamera::class.java).findAll().forEach { babycamera ->
            var client = ClientRegistry.getClient(babycamera.uid)
            if (client == null) {
                client = DP2PClient(context, babycamera.uid, "", StreamMode.VIDEO_ONLY)
            } else {
                // A client that is already streaming keeps its current mode
                if (client.status != DP2PClient.ConnectionStatus.STATUS_STREAMING) {
                    client.setStreamMode(StreamMode.VIDEO_ONLY)
                }
            }
            clients.add(client)
        }

        // Three or more cameras give two columns, and one or two cameras give a single full-width
        // column.
        if (clients.size > 2) {
            recyclerView.layoutManager = GridLayoutManager(activity, 2)
        } else {
            recyclerView.layoutManager = GridLayoutManager(activity, 1)
        }
        updateAdapter()

    }

    private var adapter: CameraAdapter? = null
    private fun updateAdapter() {
        // The adapter is created once per view, and later calls only hand it the rebuilt list.
        if (adapter == null) {
            adapter = CameraAdapter(clients, this)
            recyclerView!!.adapter = adapter
        } else {
            adapter!!.setCameras(clients)
        }
    }

    override fun onCameraClick(dp2PClient: DP2PClient, pos: Int) {
        // A click on a camera that is still connecting does nothing.
        if (dp2PClient.status != DP2PClient.ConnectionStatus.STATUS_CONNECTING) {
            // Any status whose code is at least CONNECTED's code opens the camera in the activity,
            // and any lower one starts a connection.
            if (dp2PClient.status.code >= DP2PClient.ConnectionStatus.STATUS_CONNECTED.code) {
                (activity as OnCameraSwitchListener).onCameraSwitched(dp2PClient.uid)
                return
            } else {
                dp2PClient.connect()
                // Redraws only this tile so it can reflect the status change caused by connect.
                adapter!!.notifyItemChanged(pos)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // With the reference cleared, updateAdapter creates a new adapter and attaches it to the
        // next view's RecyclerView.
        adapter = null
    }

}
