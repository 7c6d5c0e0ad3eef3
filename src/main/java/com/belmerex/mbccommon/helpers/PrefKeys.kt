/*
 * Fixed string key constants; four of them (title, name, accept, file) are private to the object.
 */
package com.belmerex.mbccommon.helpers

object PrefKeys {
    val uidKey = "KEY_UID"
    val passwordKey = "KEY_PASSWORD"
    val ipKey = "KEY_IP"
    private val titleKey = "KEY_TITLE"
    private val nameKey = "KEY_NAME"
    val updateInfoKey = "KEY_UPDATEINFO"
    val picturePosKey = "KEY_PICTURE_POS"
    val shareDataKey = "KEY_SHARE_DATA"
    private val acceptKey = "KEY_ACCEPT"
    private val fileKey = "KEY_FILE"
    val showScannerKey = "KEY_SHOW_SCANNER"
}
