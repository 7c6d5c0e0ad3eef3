/*
 * Gives a FragmentPagerAdapter one fragment per TutorialPage entry, each built by
 * ResultFragmentBuilder from that entry's layout. The enum's order sets the page order and its
 * size sets the page count.
 */
package com.ralvarel.plcbabymoov.adapter

import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import com.ralvarel.plcbabymoov.R
import com.ralvarel.plcbabymoov.cameralist.ResultFragmentBuilder

class TutorialPagerAdapter(fm: FragmentManager) :
    FragmentPagerAdapter(fm) {
    override fun getItem(position: Int): Fragment? {
        // A position outside the enum's range yields null instead of throwing.
        return if (position < 0 || position >= TutorialPage.values().size) null else ResultFragmentBuilder.newInstance(TutorialPage.values()[position].layoutRes)
    }

    override fun getCount(): Int {
        return TutorialPage.values().size
    }

    /**
     * Adding an entry adds a page, and its place in the enum sets its position.
     */
    enum class TutorialPage private constructor(val layoutRes: Int) {
        PAGE_1(R.layout.tutorial_page),
        PAGE_2(R.layout.tutorial_page_2),
        PAGE_3(R.layout.tutorial_page_3),
        PAGE_4(R.layout.tutorial_page_4)
    }
}
