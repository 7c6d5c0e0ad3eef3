/*
 * Chooses whether a live stream also requests audio and events.
 */
package com.belmerex.mbccommon.stream

enum class StreamMode {
    VIDEO_ONLY, ALL
}
