/*
 * Main screen: a navigation drawer switches the content area between the camera list, photos,
 * videos, help and the tutorial. Each drawer switch replaces the content fragment and pushes a
 * back-stack entry named after its menu item id. onBackPressed reads those names back to keep the
 * checked item in step. selectedMenuId is the shared state: it is set by the drawer listener and
 * by back presses, saved across recreation and restored in onCreate. Tutorial launches share one
 * request code, and a result asking for the scanner clears the back stack and opens the scanner on
 * the root camera list.
 */
package com.ralvarel.plcbabymoov.activity

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.injection.appComponent
import com.ralvarel.plcbabymoov.cameralist.CameraListFragment
import com.ralvarel.plcbabymoov.cameralist.PictureListFragment
import com.ralvarel.plcbabymoov.cameralist.VideosFragment
import com.ralvarel.plcbabymoov.preferences.RatingLaunchTracker
import com.ralvarel.plcbabymoov.task.ImportOldSettingsTask
import com.belmerex.core.activity.SingleFragmentActivity
import com.belmerex.core.ui.BackPressHandler
import com.belmerex.core.util.NavigationUtils
import com.belmerex.core.util.TaskUtils
import com.belmerex.mbccommon.event.IntState
import com.belmerex.mbccommon.settings.HelpFragment
import com.belmerex.mbccommon.helpers.PrefKeys
import com.belmerex.mbccommon.helpers.PrefsHelper
import javax.inject.Inject
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

class ActivityCameraList : SingleFragmentActivity() {

    @Inject
    protected lateinit var event : IntState
    private lateinit var drawerToggle: ActionBarDrawerToggle
    /**
     * Bundle key for selectedMenuId, written in onSaveInstanceState and read in onCreate.
     */
    private var currentPositionKey = "KEY_CURRENT_POSITION"
    /**
     * Every tutorial launch uses this code, and onActivityResult reacts only to results carrying
     * it.
     */
    private val requestCode = 44236
    /**
     * Id of the checked drawer item. Comparing against it lets the listener skip work when the
     * same item is picked again.
     */
    private var selectedMenuId = R.id.menu_cameras

    override val layoutResId: Int get() = R.layout.activity_camera_list

    override val containerId: Int get() = R.id.container_framelayout

    override fun createFragment(): Fragment {
        return CameraListFragment()
    }

    public fun getSelectedMenuId() = selectedMenuId

    public fun setSelectedMenu(id : Int) {
        selectedMenuId = id
        // Nullable lookup: when the view is missing, only the field is updated.
        val mNavigationView = findViewById(R.id.navigationView) as NavigationView?
        mNavigationView?.setCheckedItem(selectedMenuId)
    }

    /**
     * event must be injected before onCreate subscribes to it; then CameraListFragment is added.
     */
    override fun setupFragment() {
            applicationContext.appComponent.inject(this)
            super.setupFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RatingLaunchTracker.onLaunch(this)
        // Import and the first-launch tutorial are exclusive here. In the import case,
        // showImportDialog opens the tutorial once the import has finished.
        if (ImportOldSettingsTask.isImportNeeded(applicationContext)) {
            showImportDialog()
        }else if( PrefsHelper.isFirstLaunch(applicationContext)){
            startActivityForResult(Intent(applicationContext,ActivityTutorial::class.java), requestCode)
            // The flag is set right after launching, so the tutorial opens automatically only
            // once.
            PrefsHelper.setFirstLaunchDone(applicationContext)
        }

        val mNavigationView = findViewById<NavigationView>(R.id.navigationView)!!
        mNavigationView.setNavigationItemSelectedListener { menuItem ->
            (findViewById<DrawerLayout>(R.id.drawerLayout)!!).closeDrawer( findViewById(R.id.navigationView))
            // Re-picking the current item only closes the drawer and resets the title.
            if( selectedMenuId != menuItem.itemId) {
                when (menuItem.itemId) {
                    // POP_BACK_STACK_INCLUSIVE with no name pops every entry, leaving the camera
                    // list root.
                    R.id.menu_cameras -> supportFragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    // showFragment names each back-stack entry with this item id, which
                    // onBackPressed later parses.
                    R.id.menu_photos -> showFragment( PictureListFragment(),menuItem.itemId)
                    R.id.menu_videos -> showFragment( VideosFragment(), menuItem.itemId)
                    R.id.menu_help -> showFragment( HelpFragment(),menuItem.itemId)
                    // The early return keeps selectedMenuId and the title unchanged, since the
                    // tutorial is a separate activity.
                    R.id.menu_tutoriel -> {
                        val intent = Intent(this, ActivityTutorial::class.java)
                        startActivityForResult(intent, requestCode)
                        return@setNavigationItemSelectedListener true
                    }
                }
                setSelectedMenu(menuItem.itemId)
            }
            if( supportActionBar != null) {
                supportActionBar!!.setTitle(menuItem.title)
            }
            true
        }

        // Any value on the injected event, whatever the number, selects the help item through
        // NavigationUtils on the main thread.
        subscriptions.add(event.asFlowable().observeOn(AndroidSchedulers.mainThread()).subscribe (object : Action1<Int> {
            override fun call(unit: Int?) {
                val nav = findViewById<NavigationView>(R.id.navigationView)!!
                NavigationUtils.selectItem(nav, R.id.menu_help )
            }

        }))

        drawerToggle = ActionBarDrawerToggle(this,
                findViewById<DrawerLayout>(R.id.drawerLayout)!!,
                findViewById(R.id.toolbar) as Toolbar?,
                0,
                0)
        (findViewById<DrawerLayout>(R.id.drawerLayout)!!).addDrawerListener(drawerToggle)
        if( savedInstanceState != null) {
            // Restores the saved item. It falls back to -1 when the key is missing.
            setSelectedMenu(savedInstanceState.getInt(currentPositionKey,-1))
        }

        // Applies the initial or restored selection to the drawer.
        NavigationUtils.selectItem(mNavigationView, selectedMenuId)

    }


    private fun showImportDialog(){
       TaskUtils.execute(object : ImportOldSettingsTask(this@ActivityCameraList, getString(R.string.import_import_dialog_title), null,false ) {
            override fun onPostExecute(aVoid: Void?) {
                super.onPostExecute(aVoid)
                if( PrefsHelper.isFirstLaunch(applicationContext)){
                    val intent = Intent(applicationContext,ActivityTutorial::class.java)
                    startActivityForResult(intent, requestCode)
                    PrefsHelper.setFirstLaunchDone(applicationContext)
                }
            }

        })
    }

    override fun onBackPressed() {
        // An open drawer takes the first back press. Next, a BackPressHandler fragment may consume
        // it, and only then is the back stack popped.
        if( (findViewById<DrawerLayout>(R.id.drawerLayout)!!).isDrawerOpen( findViewById(R.id.navigationView))) {
            (findViewById<DrawerLayout>(R.id.drawerLayout)!!).closeDrawer( findViewById(R.id.navigationView))
        } else {
            val currentFragment = supportFragmentManager.findFragmentById(R.id.container_framelayout)
            if (currentFragment !is BackPressHandler || !currentFragment.handleBackPress()) {
                // The entry below the top is the one shown after the pop. For example, with
                // entries named from the photos and videos ids, index 0 holds the photos id, so
                // photos is checked.
                if( supportFragmentManager.backStackEntryCount > 1) {
                    val entry = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 2)
                    if( entry!= null) {
                        if (!entry.name.isNullOrEmpty()) {
                            setSelectedMenu(Integer.parseInt(entry.name))
                        }
                    }
                }else {
                    // With one entry or none, the pop returns to the root list or leaves the
                    // activity. Setting 0 means a later pick of the cameras item is not treated as
                    // a repeat.
                    setSelectedMenu(0)
                }
                super.onBackPressed()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only tutorial results with RESULT_OK and the showScannerKey extra set true reset the
        // screen.
        if( requestCode == this.requestCode && resultCode == AppCompatActivity.RESULT_OK) {
            if( data!= null && data.getBooleanExtra(PrefKeys.showScannerKey,false)){
                resetCameraFragment()
            }
        }
    }

    private fun resetCameraFragment(){
        // The immediate pop is synchronous, so the next lookup already sees the root fragment
        // instead of the one being popped.
        supportFragmentManager.popBackStackImmediate(null,FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val currentFragment =  supportFragmentManager.findFragmentById(R.id.container_framelayout)
        if( currentFragment is CameraListFragment) {
            currentFragment.showScanner()
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Syncs the drawer indicator after the state restored in onCreate, so it matches whether
        // the drawer is open.
        drawerToggle.syncState()

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        drawerToggle.onConfigurationChanged(newConfig)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle consumes clicks on the home button to open or close the drawer; other items
        // go to the superclass.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(currentPositionKey,selectedMenuId)
    }

    public fun showFragment(fragment: Fragment, menuId : Int){
        // The entry name is the menu id as a string, read back with Integer.parseInt in
        // onBackPressed.
        supportFragmentManager.beginTransaction().replace(R.id.container_framelayout,fragment).addToBackStack(menuId.toString()).commit()
    }


}
