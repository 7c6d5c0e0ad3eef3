package com.belmerex.core.flags

/**
 * Implemented by anything that reports whether it can be used yet.
 */
interface ReadyCheck {
	fun isReady(): Boolean
}
