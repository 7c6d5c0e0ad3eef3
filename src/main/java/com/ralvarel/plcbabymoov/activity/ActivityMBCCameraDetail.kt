package com.ralvarel.plcbabymoov.activity

import android.content.Context
import android.content.Intent
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.Toolbar
import com.ralvarel.plcbabymoov.R
import com.belmerex.mbccommon.activity.CameraDetailActivity
import com.belmerex.mbccommon.helpers.PrefKeys

/**
 * Camera detail screen; supplies layout, container, toolbar and drawer ids to
 * CameraDetailActivity.
 */
class ActivityMBCCameraDetail : CameraDetailActivity() {
    companion object {
        /**
         * Intent carrying only the camera uid.
         */
        fun createIntent(context: Context, uid: String): Intent {
            val intent = Intent(context, ActivityMBCCameraDetail::class.java)
            intent.putExtra(PrefKeys.uidKey, uid)
            return intent
        }

        /**
         * Same uid extra as createIntent, plus the camera ip.
         */
        fun createIntentWithIp(context: Context, ip: String, uid: String): Intent {
            val intent = Intent(context, ActivityMBCCameraDetail::class.java)
            intent.putExtra(PrefKeys.uidKey, uid)
            intent.putExtra(PrefKeys.ipKey, ip)
            return intent
        }
    }
    /**
     * These ids must exist in activity_camera_detail; a missing view makes the cast throw.
     */
    override fun getSettingsNavigationView(): NavigationView = findViewById<NavigationView>(R.id.navigationViewSettings)!!

    override fun getDrawerLayout(): DrawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)!!

    override fun getToolbar(): Toolbar = findViewById<Toolbar>(R.id.toolbar)!!


    override fun getLayoutId(): Int = R.layout.activity_camera_detail

    override fun getContainerId(): Int = R.id.mFrameLayoutContainer

}
