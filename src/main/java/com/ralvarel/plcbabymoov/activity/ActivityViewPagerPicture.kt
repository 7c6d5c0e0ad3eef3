/*
 * Hosts a PictureFragment inside the layout named by layoutResId. start launches the screen from
 * any Context and puts the picture position on the intent under PreferenceKeys.picturePosKey.
 */
package com.ralvarel.plcbabymoov.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.cameralist.PictureFragment
import com.belmerex.core.activity.SingleFragmentActivity
import com.belmerex.mbccommon.PreferenceKeys

/**
 * Activity hosting the picture fragment
 */
class ActivityViewPagerPicture : SingleFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    protected override fun createFragment(): Fragment {
        return PictureFragment()
    }

    override val layoutResId: Int get() {
        return R.layout.activity_fragment_green
    }

    companion object {

        fun start(context: Context, position: Int) {
            val intent = Intent(context, ActivityViewPagerPicture::class.java)
            // The position is stored as an Int extra on this intent.
            intent.putExtra(PreferenceKeys.picturePosKey, position)
            context.startActivity(intent)
        }
    }
}
