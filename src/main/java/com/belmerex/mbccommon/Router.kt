/*
 * Maps a route string to an Intent, and supplies a title.
 */
package com.belmerex.mbccommon

import android.content.Context
import android.content.Intent

interface Router {
	fun buildIntent(c: Context, route: String): Intent
	fun getTitle(c: Context): String
}
