/*
 * Screen of the story player. It builds a StoryPlayPresenter from the parcelled data and returns
 * it from getController, and the presenter calls back showData, updateProgress and updatePlayState
 * as playback moves. The shown content and the play position also go out on EventBus so the lyric
 * and content pages can follow along.
 */
package com.belvatia.activity.ui.story.play

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.belvatia.activity.data.model.tools.ListenTextDetailBean
import com.belvatia.activity.data.model.tools.StoryDetailBean
import com.belvatia.activity.ui.story.play.base.BasePlayerActivity
import com.belvatia.activity.ui.story.play.base.IBasePlayerData
import com.belvatia.activity.ui.story.play.base.PlayerController
import com.belvatia.activity.ui.story.play.fragment.StoryPlayLrcFragment
import com.belvatia.activity.utils.DurationFormatter
import com.belvatia.exomedia.util.TimeTextFormatter
import kotlinx.android.synthetic.main.activity_story_play.*
import org.greenrobot.eventbus.EventBus

/**
 * The story player: plays the IBasePlayerData it is started with (extra "data").
 */
class StoryPlayActivity : BasePlayerActivity<IBasePlayerData, StoryPlayPresenter>() {

    private val controller by lazy {
        // If the extra is absent, the presenter gets null and reports that there is nothing to
        // play.
        StoryPlayPresenter(this, intent.getParcelableExtra<IBasePlayerData>(EXTRA_DATA))
    }

    override fun getController(): PlayerController<IBasePlayerData> = controller

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        title = "故事播放页"
    }

    fun showData(data: IBasePlayerData) {
        titleTv.text = data.dataTitle
        // Selecting the TextView lets a marquee ellipsize scroll a long title.
        titleTv.isSelected = true
        currentTime.text = "00:00"
        totalTime.text = DurationFormatter.formatTime(data.audioLength)
        // Locked items cannot be seeked.
        seekbar.isEnabled = !data.isLocked
        // The pages subscribe once their views exist, so the content goes out after the first layout.
        val content: Any? = (data as? StoryDetailBean)?.data?.detail ?: (data as? ListenTextDetailBean)?.data
        content?.let { pager.post { EventBus.getDefault().post(it) } }
    }

    fun updateProgress(current: Long, duration: Long) {
        if (!seeking) {
            // The bar runs from 0 to 100: 30000 ms of 120000 ms gives 25, and a zero duration
            // gives 0. While the user drags (seeking), the bar is left alone.
            seekbar.progress = if (duration > 0) (100 * current / duration).toInt() else 0
        }
        currentTime.text = TimeTextFormatter.format(current)
        totalTime.text = TimeTextFormatter.format(duration)
        // The lyric page gets the position in whole seconds.
        EventBus.getDefault().post(StoryPlayLrcFragment.PlayProcessEvent().apply { progress = (current / 1000).toInt() })
    }

    fun updatePlayState(isPlaying: Boolean) {
        if (isPlaying) play.showPlaying() else play.showPaused()
    }

    companion object {
        const val EXTRA_DATA = "data"

        fun start(context: Context?, data: IBasePlayerData) {
            context?.let {
                val intent = Intent(it, StoryPlayActivity::class.java)
                intent.putExtra(EXTRA_DATA, data)
                it.startActivity(intent)
            }
        }
    }
}
