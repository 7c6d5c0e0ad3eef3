/*
 * Shows a camera detail screen opened with shared data. Before the base activity sets up, the
 * intent's data URI is copied into the share-data extra when it is non-empty. createFragment makes
 * a CameraDetailFragment, registers it as the current camera fragment and returns it. If no
 * current fragment is set after super.onCreate, it is looked up by the base class's fragment tag.
 */
package com.ralvarel.plcbabymoov.activity

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.cameralist.CameraDetailFragment
import com.belmerex.mbccommon.IntentExtras
import com.belmerex.mbccommon.activity.BaseCameraActivity
import com.belmerex.mbccommon.fragment.AbstractFragmentCameraDetail

class ActivityCameraDetailShare : BaseCameraActivity() {

    companion object {}

    override fun getLayoutId(): Int = R.layout.activity_camera_detail_share

    override fun getContainerId(): Int = R.id.container_framelayout

    override fun getToolbar(): Toolbar {
        return findViewById<Toolbar>(R.id.toolbar)!!
    }

    private fun forwardDataUri() {
        if( intent.data != null){
            val str = intent.data.toString()
            if( ! TextUtils.isEmpty(str)) {
                intent.putExtra(IntentExtras.getShareDataKey(), str )
            }
        }
    }

    override fun createFragment(): Fragment {
        setCameraFragment(CameraDetailFragment())
        return getCurrentFragment() as Fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate, so the extra is already in the intent when the base
        // class's setup and fragment creation run.
        forwardDataUri()
        super.onCreate(savedInstanceState)

        if( getCurrentFragment() == null){
            // recreated activity: recover the fragment by its tag
            supportFragmentManager.executePendingTransactions()
            val fragment  =  supportFragmentManager.findFragmentByTag(BaseCameraActivity.FRAGMENT_TAG)
            // The cast requires a fragment under FRAGMENT_TAG; a null or different fragment makes
            // it throw.
            setCameraFragment(fragment as AbstractFragmentCameraDetail)
        }

        supportActionBar!!.setTitle(R.string.app_name)
    }
}
