/*
 * Shows the text of a loaded story or section in a list, and for timestamped text follows playback
 * by scrolling to and highlighting the current line. Each load handler chooses the gravity, sets
 * the shared hasTimestamps flag, then calls initAdapter, so the flag must be set before
 * initAdapter runs. initAdapter parses the text in a loadAsync block and installs a
 * StoryTextAdapter in then. PlayProcessEvent progress is mapped to a line index by the adapter
 * only while hasTimestamps is true.
 */
package com.belvatia.activity.ui.story.play.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belvatia.activity.data.model.tools.ListenTextDetailBean
import com.belvatia.activity.data.model.tools.StoryDetailBean
import com.belvatia.activity.data.model.tools.StoryLrcTransformer
import com.belvatia.activity.loadAsync
import com.belvatia.activity.then
import com.belvatia.activity.ui.base.BaseFragment
import com.belvatia.activity.ui.setting.about.LrcCenterLayoutManager as CenterLayoutManager
import com.belvatia.activity.ui.story.play.StoryTextAdapter
import com.belvatia.xxb.english.R
import kotlinx.android.synthetic.main.fragment_story_play_lrc.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class StoryPlayLrcFragment : BaseFragment(){

    override fun provideLayout(): Int = R.layout.fragment_story_play_lrc

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lrcRv.layoutManager = CenterLayoutManager(activity)
        EventBus.getDefault().register(this)
    }

    fun initAdapter(content: String, viewGravity: Int){
        loadAsync {
            // Timestamped text is parsed line by line with getList, and plain text goes through
            // initAndGetItem. The adapter receives the same flag, so its rendering matches the
            // parse.
            if (isTimestamped()){
                StoryLrcTransformer().getList(content)
            }else{
                StoryLrcTransformer().initAndGetItem(content)
            }
        }.then{
            // Safe call because the view may already be destroyed when the async result arrives.
            lrcRv?.adapter = StoryTextAdapter(it, viewGravity,isTimestamped())
        }
    }

    fun isTimestamped(): Boolean {
        return hasTimestamps
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    //是否是带时间戳的格式
    private var hasTimestamps = false
    get() {
        return field
    }
    set(value) {
        field = value
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStoryLoaded(story: StoryDetailBean.Detail){
        val viewGravity =
            if (story.text_view_type == 1) {
                Gravity.LEFT
            } else {
                Gravity.CENTER_HORIZONTAL
            }

        // Timestamps are detected only by both brackets appearing somewhere in the text.
        // "[00:01]Hi" counts, while "Hi" or null lyrics do not.
        hasTimestamps = story.lyrics?.contains("[") == true && story.lyrics?.contains("]") == true
        val noLyrics = story.lyrics.isNullOrEmpty()
        // Null or empty lyrics show a fixed placeholder, always centered, whatever text_view_type
        // says.
        initAdapter(if (noLyrics){
            "暂无文稿，老师正在努力添加中～"
        }else if (hasTimestamps) {
            story.lyrics!!
        } else {
            // Carriage returns become newlines, so "a\r\nb" turns into "a\n\nb" before parsing.
            story.lyrics!!.replace("\r","\n")
        }, if (noLyrics) Gravity.CENTER_HORIZONTAL else viewGravity)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onListenTextDetailLoaded(section: ListenTextDetailBean.Data){
        val viewGravity =
            if (section.text_view_type == 1) {
                Gravity.LEFT
            } else {
                Gravity.CENTER_HORIZONTAL
            }
        hasTimestamps = section.lyric?.contains("[") == true && section.lyric?.contains("]") == true
        val noLyrics = section.lyric.isNullOrEmpty()
        initAdapter(if (noLyrics){
            "暂无文稿，老师正在努力添加中～"
        }else if (hasTimestamps) {
            section.lyric!!
        } else {
            section.lyric!!.replace("\r","\n").replace("\\[.*]".toRegex(), "")
        }, if (noLyrics) Gravity.CENTER_HORIZONTAL else viewGravity)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun playProcessChanged(event: PlayProcessEvent){
        // Progress is ignored for untimed text, and while the user drags the list, so automatic
        // scrolling does not fight the finger.
        if (!hasTimestamps || lrcRv.scrollState == RecyclerView.SCROLL_STATE_DRAGGING){
            return
        }
        if (lrcRv?.adapter !is StoryTextAdapter){
            return
        }
        (lrcRv?.adapter as? StoryTextAdapter)?.run {
            loadAsync {
                // progress is the play position; findIndexAt turns it into the line to show.
                findIndexAt(event.progress)
            }.then {
                // Scrolling and highlighting use the same index, so the selected line is the one
                // brought to the centre.
                lrcRv?.smoothScrollToPosition(it)
                setSelectedPosition(it)
            }
        }
    }

    class PlayProcessEvent(){
        /**
         * Stays -1 until whoever posts the event sets a play position.
         */
        var progress = -1
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getData(story: StoryDetailBean){

    }
}
