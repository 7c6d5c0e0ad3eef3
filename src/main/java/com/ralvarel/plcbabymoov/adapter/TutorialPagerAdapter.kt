package com.ralvarel.plcbabymoov.adapter

import android.support.v4.b.ab
import android.support.v4.b.r
import android.support.v4.b.w
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.cameralist.PageFragmentBuilder

class TutorialPagerAdapter(fm: w) :
    ab(fm) {
    override fun a(position: Int): r? {
        // Positions outside the enum give null.
        return if (position < 0 || position >= TutorialPage.values().size) null else PageFragmentBuilder.newInstance(TutorialPage.values()[position].layoutRes)
    }

    override fun b(): Int {
        // Page order follows the declaration order of TutorialPage.
        return TutorialPage.values().size
    }

    enum class TutorialPage private constructor(val layoutRes: Int) {
        PAGE_1(R.layout.tutorial_page),
        PAGE_2(R.layout.tutorial_page_2),
        PAGE_3(R.layout.tutorial_page_3),
        PAGE_4(R.layout.tutorial_page_4)
    }
}
