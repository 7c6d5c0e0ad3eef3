package com.belmerex.mbccommon.inject

import android.content.Context
import com.belmerex.mbccommon.MbcApplication
import com.belmerex.mbccommon.di.AppComponent

/**
 * Throws ClassCastException unless the application is MbcApplication and its injector is an
 * AppComponent.
 */
fun Context.getAppComponent(): AppComponent = (applicationContext as MbcApplication<*>).injector as AppComponent
