/*
 * Base activity that sets up fonts, injection, a per-activity Realm and the screen orientation
 * before inflating its layout, and tears these down in onDestroy. onCreate injects from Kodein and
 * the core component, opens the default Realm, locks orientation when the application asks, calls
 * onPreContentView, sets layoutResId and installs a toolbar if one is found. The Up button and the
 * back key both go through onBackPressed, which first offers the press to a BackPressHandler
 * fragment in container_framelayout.
 */
package com.belmerex.core.activity

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import com.github.salomonbrys.kodein.KodeinInjector
import com.github.salomonbrys.kodein.android.appKodein
import com.belmerex.core.ApplicationBase
import com.belmerex.core.R
import com.belmerex.core.ui.BackPressHandler
import com.belmerex.core.util.getCoreComponent
import com.belmerex.core.util.isSdkAtLeast
import io.realm.Realm
import rx.subscriptions.CompositeSubscription
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * Implementation of the [android.support.v7.app.AppCompatActivity] class used as the base for all activity's.
 */
abstract class BaseActivity : AppCompatActivity() {
    /**
     * Subclasses set this before super.onCreate to get landscape instead of portrait when
     * orientation is locked.
     */
    @JvmField
    protected var landscape: Boolean = false
    open protected val layoutResId: Int
        get() = R.layout.container
    protected var realm: Realm? = null
        private set
    open protected val isFragmentBackEnabled: Boolean
        get() = true
    private val injectionHelper = KodeinInjector()
    open protected val isHomeUpEnabled: Boolean
        get() = false
    protected val subscriptions = CompositeSubscription()

    /**
     * Wraps the base context so Calligraphy can apply the default font configured by
     * ApplicationBase.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        injectionHelper.inject(appKodein())
        injectDependencies()

        // Opened after injection and closed in onDestroy, so each activity instance holds its own
        // Realm reference.
        realm = Realm.getDefaultInstance()

        if ((application as ApplicationBase<*>).isOrientationLocked) {
            if (!landscape) {
                // From API 18 the USER variants respect the user's rotation lock; older versions
                // fall back to the sensor-based variants.
                requestedOrientation = if (isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2))
                    ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
                else
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            } else {
                requestedOrientation = if (isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2))
                    ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                else
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }

        // Runs before setContentView, the place for work such as window features that must come
        // before inflation.
        onPreContentView()

        setContentView(layoutResId)

        // Only layouts that contain R.id.toolbar get a support action bar, so supportActionBar may
        // stay null.
        if (findViewById<Toolbar>(R.id.toolbar) != null) {
            setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        }

        if (isHomeUpEnabled && supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
        }
    }

    open protected fun onPreContentView() {}

    open protected fun injectDependencies() {
        getCoreComponent().inject(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        // A CompositeSubscription stays unsubscribed, so anything added after this point is
        // unsubscribed at once.
        subscriptions.unsubscribe()

        if (realm != null) {
            realm!!.close()
        }
        realm = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            navigateUp()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    open fun navigateUp() {
        onBackPressed()
    }

    override fun onBackPressed() {
        if (isFragmentBackEnabled) {
            val fragment = supportFragmentManager.findFragmentById(R.id.container_framelayout)
            // A BackPressHandler fragment that returns true consumes the back press. Any
            // other fragment, or none, gets normal back handling.
            if (fragment !is BackPressHandler || !fragment.handleBackPress()) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }
}
