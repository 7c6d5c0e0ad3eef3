/*
 * Reports tablet status by reading the isTablet boolean resource from a context.
 */
package com.belmerex.core.provider

import android.content.Context
import com.belmerex.core.R

class TabletDetector {
    fun isTablet(context: Context): Boolean {
        return context.resources.getBoolean(R.bool.isTablet)
    }
}
