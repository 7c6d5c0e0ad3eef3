package com.belmerex.core.ui

/**
 * Implemented by a fragment that handles the back press itself.
 */
interface BackPressHandler {
	/**
	 * Returns true when the back press was consumed, false to let the activity handle it.
	 */
	fun handleBackPress(): Boolean
}
