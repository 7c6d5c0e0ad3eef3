package com.belmerex.mbccommon.activity

import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.view.Menu
import android.view.MenuItem
import com.belmerex.mbccommon.R
import com.belmerex.mbccommon.helpers.PrefKeys
import com.belmerex.mbccommon.model.ItemMenuSettings
import com.belmerex.mbccommon.settings.CameraDetailFragment
import com.belmerex.mbccommon.settings.FragmentMosaic
import com.belmerex.mbccommon.settings.ShareFragment

/**
 * The live camera screen's host. It reads the uid (and ip) extras, shows CameraDetailFragment for
 * that camera, fills the settings drawer from ItemMenuSettings (plus sharing), opens the mosaic of
 * all cameras and switches to the camera picked there.
 */
abstract class CameraDetailActivity : BaseCameraActivity(), FragmentMosaic.OnCameraSwitchListener {

    private var menuItems: List<ItemMenuSettings> = emptyList()

    abstract fun getSettingsNavigationView(): NavigationView

    abstract fun getDrawerLayout(): DrawerLayout

    override fun createFragment(): Fragment {
        setCameraFragment(CameraDetailFragment())
        return getCurrentFragment() as Fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (getCurrentFragment() == null) {
            supportFragmentManager.executePendingTransactions()
            (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) as? CameraDetailFragment)?.let { setCameraFragment(it) }
        }

        // Drawer entries: one per settings screen, in ItemMenuSettings order, then sharing.
        menuItems = ItemMenuSettings.getItemMenus()
        val menu = getSettingsNavigationView().menu
        menu.clear()
        menuItems.forEachIndexed { index, item ->
            menu.add(Menu.NONE, index, index, item.nameId).setIcon(item.pictoId)
        }
        menu.add(Menu.NONE, R.id.menu_share, menuItems.size, R.string.settings_item_share_title)
        getSettingsNavigationView().setNavigationItemSelectedListener { menuItem ->
            getDrawerLayout().closeDrawer(GravityCompat.END)
            val fragment = if (menuItem.itemId == R.id.menu_share) ShareFragment()
                           else menuItems[menuItem.itemId].mFragment.newInstance()
            showSettings(fragment, menuItem.title)
            true
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, R.id.menu_settings, Menu.NONE, R.string.settings_nav_title)
                .setIcon(R.drawable.settings_cog_resgen)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_settings) {
            getDrawerLayout().openDrawer(GravityCompat.END)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A settings screen replaces the camera in the container; back returns to the camera.
     */
    private fun showSettings(fragment: Fragment, title: CharSequence?) {
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // The settings screens read both the uid and the ip ("" for P2P) from their arguments.
        fragment.arguments = Bundle(intent.extras).apply { putString(PrefKeys.ipKey, getString(PrefKeys.ipKey, "")) }
        supportFragmentManager.beginTransaction()
                .replace(getContainerId(), fragment)
                .addToBackStack(null)
                .commit()
        setTitle(title)
    }

    fun showMosaic() {
        supportFragmentManager.beginTransaction()
                .replace(getContainerId(), FragmentMosaic())
                .addToBackStack(null)
                .commit()
    }

    override fun onCameraSwitched(uid: String) {
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // A camera picked in the mosaic is reached by its uid (P2P), not by the first camera's ip.
        intent.putExtra(PrefKeys.uidKey, uid)
        intent.removeExtra(PrefKeys.ipKey)
        showFragment(createFragment())
    }
}
