/*
 * Declares the injection graph for the camera module, with one inject overload for each activity,
 * dialog, settings fragment, P2P client, service and view that needs its fields filled, plus
 * getters for two shared state objects. It extends CoreComponent, so whatever that component
 * exposes is reachable through this type too. Callers such as ShareFragment get it through
 * context.getAppComponent() and pass themselves to inject.
 */
package com.belmerex.mbccommon.di

import com.belmerex.core.context.CoreComponent
import com.belmerex.mbccommon.activity.MbcActivity
import com.belmerex.mbccommon.dialog.AddCameraDialogFragment
import com.belmerex.mbccommon.dialog.CamerasHelpDialogFragment
import com.belmerex.mbccommon.dialog.ConfirmDialogFragment
import com.belmerex.mbccommon.dialog.PasswordDialogFragment
import com.belmerex.mbccommon.dialog.TextInputDialogFragment
import com.belmerex.mbccommon.dialog.TextInputDialogFragment2
import com.belmerex.mbccommon.event.CounterState
import com.belmerex.mbccommon.event.NameState
import com.belmerex.mbccommon.p2p.DP2PClient
import com.belmerex.mbccommon.service.BackgroundAudioService
import com.belmerex.mbccommon.settings.BaseCameraFragment
import com.belmerex.mbccommon.settings.BasePreferenceFragment
import com.belmerex.mbccommon.settings.CameraDetailFragment
import com.belmerex.mbccommon.settings.FirmwareCheckFragment
import com.belmerex.mbccommon.settings.ScanCameraFragment
import com.belmerex.mbccommon.settings.SettingsFragment
import com.belmerex.mbccommon.settings.ShareFragment
import com.belmerex.mbccommon.settings.SongsFragment
import com.belmerex.mbccommon.view.CameraControlView

interface AppComponent : CoreComponent {
    /**
     * The overload is picked at compile time from the argument's static type, so a subclass passed
     * as its base type resolves to the base type's overload.
     */
    fun inject(target: MbcActivity)

    fun inject(target: CamerasHelpDialogFragment)
    fun inject(target: PasswordDialogFragment)
    fun inject(target: TextInputDialogFragment)
    fun inject(target: AddCameraDialogFragment)
    fun inject(target: ConfirmDialogFragment)
    fun inject(target: TextInputDialogFragment2)

    fun inject(target: BaseCameraFragment)
    fun inject(target: BasePreferenceFragment)
    fun inject(target: CameraDetailFragment)
    fun inject(target: FirmwareCheckFragment)
    fun inject(target: ScanCameraFragment)
    fun inject(target: SettingsFragment)
    fun inject(target: ShareFragment)
    fun inject(target: SongsFragment)

    fun inject(target: DP2PClient)
    fun inject(target: BackgroundAudioService)
    fun inject(target: CameraControlView)

    /**
     * These accessors let code that is not injected read the shared CounterState and NameState
     * directly.
     */
    fun getCounterState(): CounterState

    fun getNameState(): NameState
}
