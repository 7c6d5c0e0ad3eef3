package com.belmerex.core.context

import com.belmerex.core.activity.BaseActivity
import com.belmerex.core.flags.BaseFragment

/**
 * Injector for the base activity and the base fragment.
 */
interface CoreComponent {
	/**
	 * Overloads resolve on the static argument type, so callers choose the variant.
	 */
	fun inject(activity: BaseActivity)

	fun inject(fragment: BaseFragment)
}
