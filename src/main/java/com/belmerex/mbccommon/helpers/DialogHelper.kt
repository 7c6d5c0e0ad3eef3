package com.belmerex.mbccommon.helpers

import android.support.v4.b.aa
import android.support.v4.b.q
import android.support.v4.b.w

object DialogHelper {

    fun showDialog(dialogFragment: q, fragmentManager: w, tag: String) {
        if (!aa.a.a(fragmentManager))
            dialogFragment.show(fragmentManager, tag)
    }
}
