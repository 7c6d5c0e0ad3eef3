/*
 * Shows stored photos in a two-column grid. A tap opens the pager activity at that position. A
 * long press opens a delete dialog built with the file's absolute path. The subscription in
 * onViewCreated then builds a File from each string that dialogEvents.first emits, deletes it and
 * updates the list.
 */
package com.ralvarel.plcbabymoov.cameralist

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.View
import android.widget.Toast
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.activity.ActivityViewPagerPicture
import com.ralvarel.plcbabymoov.adapter.PictureListAdapter
import com.ralvarel.plcbabymoov.injection.appComponent
import com.belmerex.core.flags.BaseFragment
import com.belmerex.mbccommon.dialog.DialogFragmentBuilder
import com.belmerex.mbccommon.event.StringPairState
import com.belmerex.mbccommon.helpers.DialogHelper
import com.belmerex.mbccommon.helpers.PhotoStorage
import kotlinx.android.synthetic.main.fragment_picture_list.*
import java.io.File
import javax.inject.Inject

class PictureListFragment : BaseFragment() {

    override fun getLayoutResId() = R.layout.fragment_picture_list
    @Inject lateinit var dialogEvents: StringPairState
    private var adapter: PictureListAdapter? = null

    override fun injectDependencies() {
        context.appComponent.inject(this)
    }

    override fun onViewCreated(rootView: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)
        // Two columns per row.
        recyclerView.layoutManager = GridLayoutManager(activity, 2)
        setupAdapter()
        subscriptions.add(dialogEvents.first
                .asFlowable()
                .subscribe {
                    val file = File(it)
                    // The list changes only if the file was really deleted; if the fragment is no
                    // longer added, the file is still gone but the list and toast are skipped.
                    if (file.delete() && isFragmentAdded) {
                        adapter?.remove(file)
                        // Removing the last photo shows the empty-state text.
                        if (adapter?.itemCount == 0) textViewEmpty.visibility = View.VISIBLE
                        Toast.makeText(activity, R.string.photo_deleted, Toast.LENGTH_SHORT).show()
                    }
                })
    }

    private fun setupAdapter() {
        // The adapter outlives view recreation, so its list is read only once; when there were no
        // photos the adapter stays null, and the next call reads storage again.
        if (adapter == null) {
            val photoArray = PhotoStorage.listPhotos()
            if (!photoArray.isEmpty()) {
                adapter = PictureListAdapter(activity, photoArray, object : PictureListAdapter.PictureClickListener {
                    override fun onPictureClick(position: Int, file: File) {
                        ActivityViewPagerPicture.start(activity, position)
                    }

                    override fun onPictureLongClick(position: Int, file: File) {
                        showDeleteDialog(file)
                    }
                })
                recyclerView.adapter = adapter
            } else {
                textViewEmpty.visibility = View.VISIBLE
            }
        } else {
            recyclerView.adapter = adapter
        }
    }

    private fun showDeleteDialog(file: File) {
        // The absolute path is the string the deletion subscription turns back into a File.
        val dialogFragment = DialogFragmentBuilder.newInstance(file.absolutePath, false, "", getString(R.string.photo_delete_dialog_title))
        DialogHelper.showDialog(dialogFragment, childFragmentManager, "deletedialog")
    }
}
