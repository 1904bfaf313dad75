/*
 * Supplies a one-page pager holding either a story cover or a lyrics fragment, chosen by the
 * constructor's type, and keeps a reference to whichever fragment getItem creates. The update and
 * reset methods forward to that reference through safe calls, so they do nothing until getItem has
 * run. The methods aimed at the fragment type that was not chosen never take effect.
 */
package com.belvatia.activity.ui.index.listener.play

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.belvatia.activity.ui.base.BaseFragment
import com.belvatia.activity.ui.index.listentext.play.ListenerPlayLrcFragment
import com.belvatia.activity.ui.story.play.fragment.StoryPlayCoverFragment

class ListenerPlayPagerAdapter(fm: FragmentManager, private val type: Int) : FragmentStatePagerAdapter(fm) {

    private var storyCoverFragment: StoryPlayCoverFragment? = null
    private var lrcFragment: ListenerPlayLrcFragment? = null

    /**
     * There is only one page, so getItem is asked only for position 0 and never looks at the
     * position.
     */
    override fun getCount(): Int = 1

    fun updateLrcTranslate(showTranslate: Boolean) {
        lrcFragment?.setShowTranslate(showTranslate)
    }

    fun updateLrcPlaying(isPlaying: Boolean) {
        lrcFragment?.setPlaying(isPlaying)
    }

    override fun getItem(position: Int): Fragment {
        val fragment: BaseFragment
        // Type 1 shows the story cover, any other type shows the lyrics
        if (type == 1) {
            fragment = StoryPlayCoverFragment().also {
                storyCoverFragment = it
            }
        } else {
            fragment = ListenerPlayLrcFragment().also {
                lrcFragment = it
            }
        }
        return fragment
    }

    fun updateCover(visibility: Int, text: String? = null) {
        storyCoverFragment?.updateTitle(visibility, text)
    }

    fun resetLrc() {
        lrcFragment?.reset()
    }
}
