package com.belmerex.core.context

import com.belmerex.core.activity.BaseActivity
import com.belmerex.core.flags.BaseFragment

/**
 * Listener that receives events coming from either an activity or a fragment.
 */
interface EventListener {
	/**
	 * Overloads resolve on the static argument type, so callers choose the variant.
	 */
	fun onNetworkEvent(activity: BaseActivity)

	fun onNetworkEvent(fragment: BaseFragment)
}
