package com.belmerex.mbccommon

/**
 * Intent extra keys. The values equal the PreferenceKeys ones, because SingleFragmentActivity
 * hands the extras on as the fragment's arguments.
 */
object IntentExtras {
	@JvmStatic
	fun getUidKey(): String = PreferenceKeys.uidKey

	@JvmStatic
	fun getNameKey(): String = PreferenceKeys.nameKey

	@JvmStatic
	fun getShareDataKey(): String = PreferenceKeys.shareDataKey
}
