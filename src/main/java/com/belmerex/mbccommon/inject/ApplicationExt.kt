package com.belmerex.mbccommon.inject

import android.content.Context
import com.belmerex.mbccommon.ApplicationMBCCommon
import com.belmerex.mbccommon.di.AppComponent

/**
 * Throws ClassCastException unless the application is ApplicationMBCCommon and its injector is an
 * AppComponent.
 */
fun Context.getAppComponent(): AppComponent = (applicationContext as ApplicationMBCCommon<*>).injector as AppComponent
