/*
 * Supplies a display string that needs a Context to resolve.
 */
package com.belmerex.mbccommon.settings

import android.content.Context

interface ContextNameProvider {
    fun getName(context: Context): String
}
