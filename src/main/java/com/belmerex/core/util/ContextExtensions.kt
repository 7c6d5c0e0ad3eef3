/*
 * Returns the injector held by the application, which must extend ApplicationBase.
 */
package com.belmerex.core.util

import android.content.Context
import com.belmerex.core.ApplicationBase
import com.belmerex.core.context.CoreComponent

fun Context.getCoreComponent(): CoreComponent {
    return (this.applicationContext as ApplicationBase<*>).injector
}
