package com.belmerex.mbccommon.activity

import android.os.Bundle
import android.support.v4.app.Fragment
import com.belmerex.core.activity.SingleFragmentActivity
import com.belmerex.mbccommon.R
import com.belmerex.mbccommon.settings.HelpFragment

/**
 * The FAQ screen opened from the camera-list help dialog: the help page (HelpFragment).
 */
class ActivityFAQ : SingleFragmentActivity() {

    override fun createFragment(): Fragment = HelpFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.help_nav_title)
    }
}
