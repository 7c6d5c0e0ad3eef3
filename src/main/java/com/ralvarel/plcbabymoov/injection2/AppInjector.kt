/*
 * Declares the injection component for this app module by extending the shared AppComponent with
 * one inject overload for each of nine target classes. The compile-time type of the argument
 * selects the overload. GCMService and MBCIntentService call inject(this) in onCreate, so their
 * @Inject fields are set before they handle any work.
 */
package com.ralvarel.plcbabymoov.injection2

import com.ralvarel.plcbabymoov.activity.ActivityAcceptSharedUser
import com.ralvarel.plcbabymoov.activity.ActivityCameraList
import com.ralvarel.plcbabymoov.cameralist.CameraDetailFragment
import com.ralvarel.plcbabymoov.cameralist.CameraListFragment
import com.ralvarel.plcbabymoov.cameralist.PictureListFragment
import com.ralvarel.plcbabymoov.cameralist.VideosFragment
import com.ralvarel.plcbabymoov.service.GCMService
import com.ralvarel.plcbabymoov.service.MBCIntentService
import com.ralvarel.plcbabymoov.widget.RatingView
import com.belmerex.mbccommon.di.AppComponent

interface AppInjector : AppComponent {
    fun inject(service: GCMService)

    fun inject(service: MBCIntentService)
    fun inject(activity: ActivityAcceptSharedUser)

    fun inject(fragment: CameraDetailFragment)

    fun inject(activity: ActivityCameraList)

    fun inject(fragment: CameraListFragment)

    fun inject(fragment: PictureListFragment)

    fun inject(fragment: VideosFragment)

    fun inject(view: RatingView)
}
