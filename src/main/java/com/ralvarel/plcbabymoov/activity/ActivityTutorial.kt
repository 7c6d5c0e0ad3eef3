/*
 * Single-fragment activity showing TutorialFragment with the toolbar hidden.
 */
package com.ralvarel.plcbabymoov.activity

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.cameralist.TutorialFragment
import com.belmerex.core.activity.SingleFragmentActivity

class ActivityTutorial : SingleFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate. The !! throws if the shown layout has no toolbar view.
        findViewById<View>(R.id.toolbar)!!.visibility = View.GONE


    }
    override fun createFragment(): Fragment = TutorialFragment()

}
