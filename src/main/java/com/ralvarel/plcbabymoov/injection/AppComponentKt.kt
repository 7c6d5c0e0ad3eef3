/*
 * Lets any Context reach the app injector by casting its application context to ApplicationMBC.
 */
package com.ralvarel.plcbabymoov.injection

import android.content.Context
import com.ralvarel.plcbabymoov.ApplicationMBC
import com.ralvarel.plcbabymoov.injection2.AppInjector

val Context.appComponent: AppInjector
    get() = (applicationContext as ApplicationMBC).appInjector()
