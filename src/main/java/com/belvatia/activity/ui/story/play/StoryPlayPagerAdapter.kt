/*
 * Supplies pages for a pager: position 0 creates a cover fragment and keeps a reference to it, and
 * every other position creates a new lyric fragment. The page count comes from the constructor and
 * defaults to 1.
 */
package com.belvatia.activity.ui.story.play

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.belvatia.activity.ui.story.play.fragment.StoryPlayCoverFragment
import com.belvatia.activity.ui.story.play.fragment.StoryPlayLrcFragment

class StoryPlayPagerAdapter(fm: FragmentManager, private val count: Int = 1) : FragmentStatePagerAdapter(fm) {

    override fun getCount(): Int {
        // The caller must pass 2 to reach the lyric page, because the default of 1 shows only the
        // cover.
        return count
    }

    override fun getItem(position: Int): Fragment {
        return if (position == 0) {
            val fragment = StoryPlayCoverFragment()
            coverFragment = fragment
            fragment
        } else {
            StoryPlayLrcFragment()
        }
    }

    private var coverFragment: StoryPlayCoverFragment? = null
}
