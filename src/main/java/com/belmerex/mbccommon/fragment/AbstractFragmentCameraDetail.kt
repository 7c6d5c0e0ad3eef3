package com.belmerex.mbccommon.fragment

import com.belmerex.mbccommon.settings.BaseCameraFragment

/**
 * The camera fragment as the camera activities hold it: BaseCameraFragment under this name.
 */
typealias AbstractFragmentCameraDetail = BaseCameraFragment
