package com.ralvarel.plcbabymoov.activity

import android.support.v4.app.Fragment
import com.belmerex.core.activity.BaseActivity
import com.belmerex.mbccommon.settings.HelpFragment

/**
 * Host activity showing only HelpFragment.
 */
class ActivityHelp : BaseActivity() {
    override fun createFragment(): Fragment  = HelpFragment()

}
