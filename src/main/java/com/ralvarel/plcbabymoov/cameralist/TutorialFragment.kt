/*
 * Shows the tutorial pages in a ViewPager with a circle page indicator bound to it that marks the
 * current page. All wiring happens in onActivityCreated, after the view exists, so requireView()
 * can find both widgets.
 */
package com.ralvarel.plcbabymoov.cameralist

import android.os.Bundle
import android.support.v4.view.ViewPager
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.ViewIds
import com.ralvarel.plcbabymoov.adapter.TutorialPagerAdapter
import com.belmerex.core.flags.BaseFragment
import com.viewpagerindicator.CirclePageIndicator
import timber.log.Timber

/**
 * Tutorial fragment showing the viewpager with a page indicator
 */

class TutorialFragment : BaseFragment() {

    override fun getLayoutId(): Int {
        return R.layout.fragment_tutoriel
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Timber.d("onActivityCreated")
        super.onActivityCreated(savedInstanceState)
        // fragmentManager!! throws a NullPointerException if the fragment has no manager at this
        // point.
        requireView().findViewById<ViewPager>(ViewIds.Id.viewPager).adapter = TutorialPagerAdapter(fragmentManager!!)
        val titleIndicator = requireView().findViewById<CirclePageIndicator>(ViewIds.Id.viewPagerIndicator)
        // The indicator is bound only after the adapter is assigned, because it reads the pager's
        // adapter when bound.
        titleIndicator.setViewPager(requireView().findViewById(ViewIds.Id.viewPager))
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
