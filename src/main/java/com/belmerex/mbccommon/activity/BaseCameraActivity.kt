package com.belmerex.mbccommon.activity

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import com.belmerex.mbccommon.fragment.AbstractFragmentCameraDetail

/**
 * Hosts one camera fragment in getContainerId(), added under FRAGMENT_TAG with the intent extras
 * as its arguments. On a recreated activity the fragment is restored by the fragment manager and
 * createFragment is not called; the subclass finds it again by FRAGMENT_TAG.
 */
abstract class BaseCameraActivity : MbcActivity() {

    companion object {
        const val FRAGMENT_TAG = "camera_fragment"
    }

    private var cameraFragment: AbstractFragmentCameraDetail? = null

    abstract fun getLayoutId(): Int

    abstract fun getContainerId(): Int

    abstract fun getToolbar(): Toolbar

    protected abstract fun createFragment(): Fragment

    override val layoutResId: Int
        get() = getLayoutId()

    fun setCameraFragment(fragment: AbstractFragmentCameraDetail) {
        cameraFragment = fragment
    }

    fun getCurrentFragment(): AbstractFragmentCameraDetail? = cameraFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (supportActionBar == null) {
            setSupportActionBar(getToolbar())
        }
        if (savedInstanceState == null) {
            showFragment(createFragment())
        }
    }

    protected fun showFragment(fragment: Fragment) {
        fragment.arguments = intent.extras
        supportFragmentManager.beginTransaction()
                .replace(getContainerId(), fragment, FRAGMENT_TAG)
                .commit()
    }
}
