/*
 * Shows a dialog only before the fragment manager saves its state and silently skips it
 * afterwards, when show() would throw IllegalStateException.
 */
package com.belmerex.mbccommon.helpers

import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager

object DialogHelper {

    fun showDialog(dialogFragment: DialogFragment, fragmentManager: FragmentManager, tag: String) {
        if (!fragmentManager.isStateSaved)
            dialogFragment.show(fragmentManager, tag)
    }
}
