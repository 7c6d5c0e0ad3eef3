package com.belmerex.mbccommon.event

import android.view.MotionEvent

/**
 * One step of a vertical drag on the camera area, as GestureDetector.onScroll reports it: the
 * event that started the drag and the distance moved since the previous step (negative upwards).
 */
class ScrollEvent(val startEvent: MotionEvent?, val distance: Float)
