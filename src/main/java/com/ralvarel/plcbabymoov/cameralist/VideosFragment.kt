/*
 * Shows recorded videos as a two-column grid, opens a tapped video in a player, and offers a
 * delete dialog on long press. onViewCreated sets the grid layout and calls loadVideos, which
 * lists recordings once and keeps the adapter across view recreation. A long press shows a dialog
 * built with the file's absolute path. onActivityCreated subscribes to dialogEvents.first and
 * treats each emitted value as a path: the file is deleted, removed from the adapter, and the
 * empty hint is shown once nothing is left. The subscription is added to subscriptions.
 */
package com.ralvarel.plcbabymoov.cameralist

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.ViewIds
import com.ralvarel.plcbabymoov.activity.ActivityVideo
import com.ralvarel.plcbabymoov.adapter.VideoListAdapter
import com.ralvarel.plcbabymoov.adapter.VideoListAdapter.VideoClickListener
import com.ralvarel.plcbabymoov.injection.appComponent
import com.belmerex.core.flags.BaseFragment
import com.belmerex.mbccommon.dialog.DialogFragmentBuilder
import com.belmerex.mbccommon.event.StringPairState
import com.belmerex.mbccommon.helpers.DialogHelper
import com.belmerex.mbccommon.helpers.RecordingStorage
import fr.openium.androkit.helper.IntentHelper
import java.io.File
import javax.inject.Inject

/**
 * list with videos as thumbnail.
 */
class VideosFragment : BaseFragment() {

    override fun getLayoutId(): Int {
        return R.layout.fragment_videos_list
    }

    /**
     * Filled by injectDependencies; the subscriber in onActivityCreated treats each value on its
     * first stream as the path of a video to delete.
     */
    @Inject
    lateinit var dialogEvents: StringPairState
    /**
     * Null until recordings are found; once set it outlives the view so loadVideos can reattach it
     * without listing storage again.
     */
    private var videosAdapter: VideoListAdapter? = null

    override fun injectDependencies() {
        context.appComponent.inject(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //Load Layout
        requireView().findViewById<RecyclerView>(ViewIds.Id.recyclerView).layoutManager = GridLayoutManager(activity, 2)
        loadVideos()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        //Prepare for aftermaths of longTap
        subscriptions.add(dialogEvents.first.asFlowable()
                .subscribe { path ->
                    if (File(path).delete() && isReady()) {
                        // Reached only when the file really was deleted and isReady() holds, so a
                        // failed delete leaves the grid and hint untouched.
                        videosAdapter?.remove(File(path))
                        // The hint appears only when the removal empties the list, e.g. one video
                        // left goes to zero items here.
                        if (videosAdapter?.itemCount == 0) requireView().findViewById<TextView>(ViewIds.Id.textViewEmpty).visibility = View.VISIBLE
                        Toast.makeText(activity, R.string.photo_deleted, Toast.LENGTH_SHORT).show()
                    }
                })

    }

    /**
     * loading the video into the list

     */
    private fun loadVideos() {
        // The adapter is built only once. If one already exists, it is kept, set on the new view,
        // and storage is not listed again.
        if (videosAdapter == null) {
            val videos = RecordingStorage.listRecordings()
            // With no recordings no adapter is created, so videosAdapter stays null and the next
            // loadVideos call lists storage again.
            if (videos.isNotEmpty()) {
                //Create Adapter with Videos
                videosAdapter = VideoListAdapter(requireActivity(), videos, object : VideoClickListener {
                    override fun onVideoClick(position: Int, file: File) {
                        if (isReady()) {

                            // A content URI from the app's FileProvider (authority packageName +
                            // ".fileprovider") plus the read grant below lets another app open the
                            // app's own file.
                            val video = FileProvider.getUriForFile(requireActivity(), requireActivity().packageName + ".fileprovider", file)
                            val intent = Intent(Intent.ACTION_VIEW, video)
                            intent.setDataAndType(video, "video/mp4")
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            //open in an external player if one is available, else in the app's own player
                            if(IntentHelper.isResolvable(intent, requireActivity()))
                                startActivity(intent)
                            else
                                startActivity(ActivityVideo.createIntent(requireActivity(), video))
                        }
                    }

                    // A long press does not delete anything by itself; deletion waits for a path
                    // on dialogEvents.first.
                    override fun onVideoLongClick(position: Int, file: File) {
                        showDeleteDialog(file)
                    }
                })

                //Put videosAdapter in Recyclerview
                requireView().findViewById<RecyclerView>(ViewIds.Id.recyclerView).adapter = videosAdapter


            } else {
                //show hint
                requireView().findViewById<TextView>(ViewIds.Id.textViewEmpty).visibility = View.VISIBLE
            }
        } else {
            // A recreated view has a new RecyclerView without an adapter, so the kept one is set
            // on it again.
            requireView().findViewById<RecyclerView>(ViewIds.Id.recyclerView).adapter = videosAdapter
        }

    }

    /**
     * The video's absolute path is the first argument to the dialog builder, matching the path the
     * subscriber in onActivityCreated expects.
     */
    private fun showDeleteDialog(selectedVideo: File) {
        DialogHelper.showDialog(DialogFragmentBuilder.newInstance(
                selectedVideo.absolutePath, false, "", getString(R.string.videos_delete_dialog_title)),
                childFragmentManager, "deletedialog")
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

}
