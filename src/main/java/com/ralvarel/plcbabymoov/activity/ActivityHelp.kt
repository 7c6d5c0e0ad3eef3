/*
 * Single-fragment activity whose only content is a HelpFragment.
 */
package com.ralvarel.plcbabymoov.activity

import android.support.v4.app.Fragment
import com.belmerex.core.activity.SingleFragmentActivity
import com.belmerex.mbccommon.settings.HelpFragment

class ActivityHelp : SingleFragmentActivity() {
    override fun createFragment(): Fragment  = HelpFragment()

}
