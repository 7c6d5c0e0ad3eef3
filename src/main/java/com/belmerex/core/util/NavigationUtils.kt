package com.belmerex.core.util

import android.support.design.widget.NavigationView

object NavigationUtils {
    /**
     * Performs the item's action as if tapped; see [selectMenuItem].
     */
    @JvmStatic
    fun selectItem(navigationView: NavigationView, itemId: Int) {
        navigationView.selectMenuItem(itemId)
    }
}
