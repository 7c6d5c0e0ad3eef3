package app.logging

import timber.log.Timber

/**
 * The project's logger: a thin front on Timber.
 */
object Logger {
    @JvmStatic
    fun debug(message: String) {
        Timber.d("%s", message)
    }

    @JvmStatic
    fun error(message: String) {
        Timber.e("%s", message)
    }
}
