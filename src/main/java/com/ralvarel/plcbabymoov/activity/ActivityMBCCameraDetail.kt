/*
 * Camera detail screen built on CameraDetailActivity. The companion builds launch intents carrying
 * the camera uid and, optionally, its IP. The overrides point the base class at this layout's
 * drawer, settings menu, toolbar and container. An extra menu item starts PopoutWindowService for
 * the uid in the launching intent.
 */
package com.ralvarel.plcbabymoov.activity

import android.content.Context
import android.content.Intent
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import com.ralvarel.plcbabymoov.R
import com.belmerex.mbccommon.activity.CameraDetailActivity
import com.belmerex.mbccommon.helpers.PrefKeys
import com.ralvarel.plcbabymoov.service.PopoutWindowService

class ActivityMBCCameraDetail : CameraDetailActivity() {
    companion object {
        fun createIntent(context: Context, uid: String): Intent {
            val intent = Intent(context, ActivityMBCCameraDetail::class.java)
            intent.putExtra(PrefKeys.uidKey, uid)
            return intent
        }

        /**
         * Same as createIntent, plus the IP under PrefKeys.ipKey.
         */
        fun createIntentWithIp(context: Context, ip: String, uid: String): Intent {
            val intent = Intent(context, ActivityMBCCameraDetail::class.java)
            intent.putExtra(PrefKeys.uidKey, uid)
            intent.putExtra(PrefKeys.ipKey, ip)
            return intent
        }
    }
    /**
     * Each view getter uses !!, so the layout must contain the view or the call throws.
     */
    override fun getSettingsNavigationView(): NavigationView = findViewById<NavigationView>(R.id.navigationViewSettings)!!

    override fun getDrawerLayout(): DrawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)!!

    override fun getToolbar(): Toolbar = findViewById<Toolbar>(R.id.toolbar)!!


    override fun getLayoutId(): Int = R.layout.activity_camera_detail

    override fun getContainerId(): Int = R.id.mFrameLayoutContainer

    /**
     * Beside the settings item: the camera in view in a floating window.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The popout item is added before the base class adds its own items.
        menu.add(Menu.NONE, R.id.menu_popout, Menu.NONE, R.string.popout_nav_title)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_popout) {
            // A missing uid extra falls back to an empty string, which is passed to the service as
            // it is.
            startService(PopoutWindowService.createIntent(this, intent.getStringExtra(PrefKeys.uidKey) ?: ""))
            return true
        }
        // Every other item, settings included, is left to the base activity.
        return super.onOptionsItemSelected(item)
    }

}
