/*
 * Holds fixed string keys, each a KEY_-prefixed literal, exposed as vals on a single object; two
 * are private to it.
 */
package com.belmerex.mbccommon

object PreferenceKeys {
	val uidKey = "KEY_UID"
	@Suppress("unused") private val passwordKey = "KEY_PASSWORD"
	val ipKey = "KEY_IP"
	val titleKey = "KEY_TITLE"
	val nameKey = "KEY_NAME"
	val updateInfoKey = "KEY_UPDATEINFO"
	val picturePosKey = "KEY_PICTURE_POS"
	val shareDataKey = "KEY_SHARE_DATA"
	val acceptKey = "KEY_ACCEPT"
	val fileKey = "KEY_FILE"
	private val showScannerKey = "KEY_SHOW_SCANNER"
	val orderKey = "KEY_ORDER"

}
