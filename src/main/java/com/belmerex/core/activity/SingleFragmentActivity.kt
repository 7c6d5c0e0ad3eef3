package com.belmerex.core.activity

import android.os.Bundle
import android.support.v4.app.Fragment
import com.belmerex.core.R

/**
 * A fragment activity that hosts a single fragment.

 * Concrete implementations implement the hook method [createFragment] to return which
 * fragment is used in representing this activity.
 */
abstract class SingleFragmentActivity : BaseActivity() {

    protected var currentFragment: Fragment? = null
        private set

    /**
     * BaseActivity.onBackPressed always checks container_framelayout. With another id here, its
     * BackPressHandler handling no longer applies.
     */
    open protected val containerId: Int
        get() = R.id.container_framelayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupFragment()
    }

    /**
     * Hook method invoked from [setupFragment] that allows the creation of
     * the appropriate fragment.
     */
    protected abstract fun createFragment(): Fragment

    open protected fun setupFragment() {
        // Runs after BaseActivity.onCreate, so the content view and the container already exist.
        onPreSetup()

        currentFragment = supportFragmentManager.findFragmentById(containerId)
        // createFragment is called only when this lookup returns null. A non-null result is reused
        // as is.
        if (currentFragment == null) {
            val fragment = createFragment()
            currentFragment = fragment
            // Intent extras become the fragment's arguments. A null intent leaves the fragment
            // with no arguments.
            fragment.arguments = if (intent != null) intent.extras else null
            supportFragmentManager
                    .beginTransaction()
                    .replace(containerId, fragment)
                    .commit()
        }
    }

    /**
     * Can be overridden to execute logic prior to setting up the fragment.
     */
    open protected fun onPreSetup() {}
}
