package com.belmerex.core.flags

/**
 * Implemented by a fragment that can consume the back press; returns true when it did.
 */
interface OnBackPressedListener {
	fun onBackPressed(): Boolean
}
