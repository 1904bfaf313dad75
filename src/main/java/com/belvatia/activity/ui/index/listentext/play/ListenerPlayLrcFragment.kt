/*
 * Shows the text of a listening lesson as a scrolling lyric list and keeps the highlighted part in
 * step with playback. Two EventBus events pick the layout. A ListenTextDetailBean.Data switches to
 * the old layout, where StoryLrcTransformer parses the lyric string into a StoryTextAdapter. A
 * NewListenerDetailBean.Lesson switches to the new layout, where buildSentences turns each
 * paragraph into LocalSentence and LocalParagraph records with character ranges, times and
 * estimated line positions for a NewPlayLrcAdapter. PlayProgressEvent then selects and scrolls to
 * the playing item in whichever layout is active, while the fragment stays subscribed between
 * onViewCreated and onDestroyView.
 */
package com.belvatia.activity.ui.index.listentext.play

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belvatia.activity.data.model.tools.ListenTextDetailBean
import com.belvatia.activity.data.model.tools.NewListenerDetailBean
import com.belvatia.activity.data.model.tools.StoryDetailBean
import com.belvatia.activity.data.model.tools.StoryLrcTransformer
import com.belvatia.activity.loadAsync
import com.belvatia.activity.then
import com.belvatia.activity.ui.base.BaseFragment
import com.belvatia.activity.ui.index.listener.NewPlayLrcAdapter
import com.belvatia.activity.ui.setting.about.LrcCenterLayoutManager
import com.belvatia.activity.ui.story.play.StoryTextAdapter
import com.belvatia.activity.ui.story.play.base.LocalSentenceListener
import com.belvatia.activity.utils.DensityUtils
import com.belvatia.activity.utils.ScreenHelper
import kotlinx.android.synthetic.main.fragment_listener_play_lrc.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ListenerPlayLrcFragment : BaseFragment() {

    /**
     * True when the last old-layout lyric holds both '[' and ']'. It picks the StoryLrcTransformer
     * parse path, and it is the only old-layout case in which progress events move the selection.
     */
    private var isLrcWithTimestamps = false

    /**
     * Set only by the new-layout event. While it is null, setShowTranslate returns early and
     * buildSentences and the new branch of setContentShow do nothing.
     */
    private var lesson: NewListenerDetailBean.Lesson? = null

    // 是否为新布局
    private var isNewLayout: Boolean = false

    //总偏移量
    private var totalOffset = 0

    //是否显示翻译
    private var isShowTranslate = false

    //当前段落
    private var currentParagraphIndex = 0

    //当前段落
    private var currentParagraph: NewListenerDetailBean.Lesson.Paragraph? = null

    // 全文句子
    private val sentences = arrayListOf<NewListenerDetailBean.Lesson.LocalSentence>()

    /**
     * Vertical step per estimated line, multiplied by the line count to give
     * currentSentenceInTotalPosition.
     */
    private val contentPadding: Int

    // 段落间距
    private val lineSpacing: Int

    // 单行内容宽度
    private var lineWidth: Int

    // 当前段落句子
    private val allSentences = arrayListOf<NewListenerDetailBean.Lesson.LocalSentence>()

    /**
     * lineWidth starts as the screen width less 50dp on each side. updateLrcPadding recomputes it
     * once a layout type is known, so line estimates follow the real padding.
     */
    init {
        contentPadding = DensityUtils.dp2px(28f)
        lineSpacing = DensityUtils.dp2px(10f)
        val horPadding = DensityUtils.dp2px(50f)
        lineWidth = ScreenHelper.getScreenWidth() - 2 * horPadding
    }

    /**
     * Text handed to the old-layout parser; the new-layout event fills it from
     * lesson.getShowContent.
     */
    private var content = ""

    /**
     * In the new layout it builds a NewPlayLrcAdapter over the lesson paragraphs and the sentences
     * filled by buildSentences, so buildSentences must run first. displayMode falls back to 1, and
     * showDetail is on only for courseTextType 2. In the old layout the content is parsed through
     * loadAsync, and the StoryTextAdapter with the given gravity is attached in the then block.
     */
    private fun setContentShow(showType: Int, text: String? = null) {
        if (isNewLayout) {
            lesson?.textData?.paragraph?.apply {
                val adapter = NewPlayLrcAdapter(this, context)
                adapter.sentences = sentences
                adapter.displayMode = lesson?.textData?.textLocation ?: 1
                val logicCourseType = lesson?.textData?.courseTextType ?: 1
                adapter.showDetail = logicCourseType == 2
                lrcRv?.adapter = adapter
                // Sentence taps reach the host activity only when it implements
                // LocalSentenceListener.
                adapter.sentenceClickListener = { sentence ->
                    (activity as? LocalSentenceListener)
                        ?.onSentenceSelected(sentence, true)
                }
            }
        } else {
            loadAsync {
                // Timestamped lyrics go through getList and plain text through initAndGetItem; the
                // same flag is passed to the adapter.
                if (isBracketLrc()) {
                    StoryLrcTransformer().getList(content)
                } else {
                    StoryLrcTransformer().initAndGetItem(content)
                }
            } then {
                lrcRv?.adapter = StoryTextAdapter(it, showType, isBracketLrc())
            }
        }
    }

    private fun scrollToCurrentSentence() {
        if (currentParagraph == null || currentParagraph?.localParagraph?.isOverShowRect == false) return

        // 1.计算当前句子在段落中位置
        val sentence = (lrcRv?.adapter as? NewPlayLrcAdapter)?.currentSentence ?: return
        //前4行，不考虑滚动
        if (sentence.startLinesInParagraph < 4) return
        if (lastScrolledLine == sentence.startLinesInParagraph.toInt()) return
        lastScrolledLine = sentence.startLinesInParagraph.toInt()
        val lastLineIndex = 1
        // Moves exactly one line height; without a localParagraph the offset is 0 and nothing
        // moves.
        val scrollOffset = (lastLineIndex) * (currentParagraph?.localParagraph?.singleLineHeight ?: 0)
        lrcRv?.smoothScrollBy(0, scrollOffset)
    }

    /**
     * Hides both containers, installs a fresh LrcCenterLayoutManager and shows only the matching
     * container. In the new layout the scroll listener keeps currentParagraph on the paragraph at
     * the reported position and records whether it runs beyond the visible area, which
     * scrollToCurrentSentence reads.
     */
    private fun switchLayout(new: Boolean) {
        isNewLayout = new
        old_cl?.visibility = View.GONE
        new_cl?.visibility = View.GONE
        if (new) {
            lrcRv.layoutManager =
                    LrcCenterLayoutManager(activity).apply {
                        setListener(object :
                            LrcCenterLayoutManager.ScrollListener {
                            override fun onScrolled(
                                currentPosition: Int,
                                isOutShowRect: Boolean
                            ) {
                                val nextParagraph =
                                    lesson?.textData?.paragraph?.get(currentPosition)
                                // 当前段落
                                currentParagraph = nextParagraph
                                currentParagraph?.localParagraph?.isOverShowRect = isOutShowRect
                            }
                        }
                        )
                    }
            new_cl?.visibility = View.VISIBLE
        } else {
            lrcRv.layoutManager = LrcCenterLayoutManager(activity)
            old_cl?.visibility = View.VISIBLE
        }
    }

    fun isBracketLrc() = isLrcWithTimestamps

    fun reset() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the register call in onViewCreated so no events reach a destroyed view.
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("RtlHardcoded")
    fun onListenTextDetailLoaded(data: ListenTextDetailBean.Data) {
        // Old-layout entry point: it resets the timestamp flag from the new lyric, chooses the
        // text and gravity, fills the list and applies padding by text_view_type.
        switchLayout(false)

        // text_view_type 2 centres the text, and every other value aligns it left.
        val showType = when (data.text_view_type) {
            ListenTextDetailBean.TEXT_GRAVITY_LEFT -> Gravity.LEFT
            ListenTextDetailBean.TEXT_GRAVITY_CENTER -> Gravity.CENTER_HORIZONTAL
            else -> Gravity.LEFT
        }

        val lyric = data.lyric ?: ""
        // Both brackets must appear, so a lyric such as "[00:12]Hello" counts as timestamped and
        // plain prose does not.
        isLrcWithTimestamps = lyric.contains("[") && lyric.contains("]")

        // A null or empty lyric shows placeholder text with Gravity.CENTER_HORIZONTAL.
        val contentShowType = if (data.lyric.isNullOrEmpty()) {
            content = "暂无文稿，老师正在努力添加中～"
            Gravity.CENTER_HORIZONTAL
        } else {
            // Timestamped lyrics stay as they are for the transformer; in other text, carriage
            // returns become newlines.
            content = if (isLrcWithTimestamps) {
                data.lyric
            } else {
                """\[.*]""".toRegex().replace(data.lyric.replace("\r", "\n"), "")
            }
            showType
        }
        setContentShow(contentShowType)

        // This also resets lineWidth, which only the new-layout line estimates use.
        updateLrcPadding(data.text_view_type)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getData(story: StoryDetailBean) {
        // do nothing
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun playProcessChanged(event: PlayProgressEvent) {
        // In the old layout only timestamped lyrics react: the index for event.time is looked up
        // through loadAsync, then scrolled to and selected, unless the user is dragging.
        if (!isNewLayout) {
            if (isLrcWithTimestamps) {
                if (lrcRv.scrollState == RecyclerView.SCROLL_STATE_DRAGGING) return
                val lrcAdapter = lrcRv?.adapter as? StoryTextAdapter ?: return
                loadAsync {
                    lrcAdapter.findIndexAt(event.time)
                } then {
                    lrcRv?.smoothScrollToPosition(it)
                    lrcAdapter.setSelectedPosition(it)
                }
            }
        } else {
            if (lrcRv.scrollState == RecyclerView.SCROLL_STATE_DRAGGING) return
            val lrcAdapter = lrcRv?.adapter as? NewPlayLrcAdapter ?: return
            // Returns the paragraph for event.time or null; a null result triggers at most one
            // refresh through pendingRefresh.
            val nextParagraph = lrcAdapter.updatePlayingParagraph(event.time)
            //1是否切换句子，切换播放样式
            if (nextParagraph != null) {
                pendingRefresh = true
                val selectedSentence = lrcAdapter.selectedSentence
                val currentSentence = lrcAdapter.currentSentence
                // Comparing the start and end times of the selected and current sentences shows
                // whether playback moved on; if both match, nothing is redrawn. Nulls compare
                // equal, so two null sentences also return here.
                val startEqual = selectedSentence?.startTime == currentSentence?.startTime
                val endEqual = selectedSentence?.endTime == currentSentence?.endTime
                if (startEqual && endEqual) {
                    return
                }
                // === 真正切换句子（包含是否需要滚动段落，切换段落）===
                lrcAdapter.selectedSentence = lrcAdapter.currentSentence

                // Redraws the highlight before any scrolling.
                lrcAdapter.notifyDataSetChanged()
                // 2.是否切换段落，滚动到当前段落，重置段落状态
                if (lrcAdapter.currentIndex == nextParagraph.paragraphIndex) {
                    // === 不切换段落 直接滚动 ===
                    scrollToCurrentSentence()
                } else {
                    // On a paragraph change the adapter index moves first. lastScrolledLine is
                    // cleared so scrolling within the paragraph starts again, and the list scrolls
                    // to the new paragraph position.
                    lrcAdapter.currentIndex = nextParagraph.paragraphIndex
                    lastScrolledLine = -1
                    (lrcRv?.layoutManager as? LrcCenterLayoutManager)?.apply {
                        currentParagraphIndex = nextParagraph.paragraphIndex
                        smoothScrollToPosition(lrcRv, null, nextParagraph.paragraphIndex)
                    }
                }
            } else {
                // pendingRefresh is set each time a paragraph is found, so leaving that state
                // redraws the list once and later null results cost nothing.
                if (pendingRefresh) {
                    pendingRefresh = false
                    lrcAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Has an effect only in the new layout.
     */
    fun setPlaying(isPlaying: Boolean) {
        (lrcRv?.adapter as? NewPlayLrcAdapter)?.onPlayingChanged(isPlaying)
    }

    /**
     * Rebuilds the sentence data with or without translations because line positions change with
     * the text. It also clears the current and selected sentences so the next progress event
     * selects again from scratch, then scrolls back to currentParagraphIndex.
     */
    fun setShowTranslate(showTranslate: Boolean) {
        isShowTranslate = showTranslate
        lastScrolledLine = -1
        val currentLesson = lesson ?: return
        buildSentences(currentLesson.subject, currentLesson.textData.textLocation)
        (lrcRv?.adapter as? NewPlayLrcAdapter)?.let {
            it.currentSentence = null
            it.selectedSentence = null
            it.showTranslation = showTranslate
        }
        lrcRv?.adapter?.notifyDataSetChanged()
        (lrcRv?.layoutManager as? LrcCenterLayoutManager)?.apply {
            smoothScrollToPosition(lrcRv, null, currentParagraphIndex)
        }
    }

    /**
     * Three builders run side by side. sb holds the whole text, with two newlines between
     * paragraphs, and gives startIndex and endIndex; paragraphSb holds one paragraph and gives the
     * in-paragraph indexes; paragraphCopy becomes paragraphContent. Widths are estimated as
     * character count times the width of one space, full-width for subject 1 and half-width
     * otherwise.
     */
    private fun buildSentences(subject: Int, textLocation: Int) {
        val sb = StringBuilder()
        totalOffset = 0
        sentences.clear()

        val paintChar = if (subject == 1) {
            hold_content_tv.paint?.measureText("　")//全角
        } else {
            hold_content_tv.paint?.measureText(" ")//半角
        }

        val paragraphCopy = java.lang.StringBuilder()
        lesson?.textData?.paragraph?.forEachIndexed { paragraphIndex, paragraph ->
            paragraphCopy.clear()
            val localParagraph = NewListenerDetailBean.Lesson.LocalParagraph()

            val paragraphSb = java.lang.StringBuilder()

            // Adds a two-space full-width indent except for textLocation 2, which shifts the first
            // sentence's startIndexInParagraph to 2.
            if (textLocation != 2 && subject == 1) {//全角缩进
                sb.append("　")
                sb.append("　")
                paragraphCopy.append("　")
                paragraphCopy.append("　")
                paragraphSb.append("　")
                paragraphSb.append("　")
            }

            // A paragraph runs from its first sentence's timeMark to its last sentence's
            // endTimeMark; an empty sentenceList throws here.
            localParagraph.paragraphStartTime = parseTimeMark(paragraph.sentenceList[0].timeMark)
            localParagraph.paragraphEndTime = parseTimeMark(paragraph.sentenceList[paragraph.sentenceList.lastIndex].endTimeMark)
            localParagraph.paragraphIndex = paragraphIndex

            // Cleared per paragraph, so after the loop it holds only the last paragraph's
            // sentences.
            allSentences.clear()

            //段落长度，用于折行，半角和全角
            var length = 0f

            paragraph.sentenceList.forEachIndexed { sentenceIndex, item ->
                //==========本地句子模型
                val sentence = NewListenerDetailBean.Lesson.LocalSentence()
                sentence.sentenceText = item.sentenceText
                sentence.sentenceIndex = item.sentenceIndex
                sentence.translate = item.translate
                sentence.startIndex = sb.length
                sentence.startIndexInParagraph = paragraphSb.length
                //===句子在全文的位置
                //总长度//一行短句子
                val totalStrLength = sb.toString().length
                // Estimates the lines of text before this sentence. For example, 100 characters at
                // 20px in an 800px line give 2.5, stored as 2 × contentPadding + totalOffset.
                // Values at or below zero become 1, while a fraction between 0 and 1 still
                // truncates to 0.
                var lines = totalStrLength * paintChar!! / lineWidth
                if (lines <= 0) lines = 1f
                sentence.currentSentenceInTotalPosition = lines.toInt() * contentPadding + totalOffset

                // With translations shown, courseTextType 2 puts the translation on its own line;
                // other types append it directly.
                val finalStr = if (isShowTranslate) {
                    val logicCourseType = lesson?.textData?.courseTextType
                    if (logicCourseType != null && logicCourseType == 2) {
                        item.sentenceText + "\n" + item.translate
                    } else {
                        item.sentenceText + item.translate
                    }
                } else {
                    item.sentenceText
                }

                sb.append(finalStr)
                paragraphCopy.append(finalStr)
                paragraphSb.append(finalStr)

                //时间戳单位 秒
                sentence.startTime = parseTimeMark(item.timeMark)
                sentence.endTime = parseTimeMark(item.endTimeMark)

                sentence.endIndex = sb.length
                sentence.endIndexInParagraph = paragraphSb.length

                sentences.add(sentence)
                allSentences.add(sentence)
                //段落内所有句子
                localParagraph.sentenceList.add(sentence)
                val sentenceWidth = finalStr.length * paintChar

                //每个句子当前在段落中的行数
                sentence.startLinesInParagraph = when {
                    sentenceIndex == 0 -> 0f
                    length < lineWidth -> 0f
                    length % lineWidth <= 0f -> (length / lineWidth) + 1
                    else -> length / lineWidth
                }
                // Width after this sentence, read by the next sentence's start-line calculation.
                length = paragraphSb.length * paintChar
            }

            localParagraph.paragraphContent = paragraphCopy.toString()

            // 段落总行数
            localParagraph.totalLines = paragraphSb.toString().length * paintChar!! / lineWidth + 1

            // The playing flag survives the rebuild by being copied from the previous
            // LocalParagraph.
            localParagraph.isPlaying = paragraph.localParagraph?.isPlaying
                ?: false

            paragraph.localParagraph = localParagraph

            //加上多余的段落间距重置，防止出现偏移
            totalOffset += lineSpacing
            sb.append("\n")
            sb.append("\n")
        }
    }

    /**
     * 根据布局显示类型，调整歌词区域上下左右的padding
     */
    private fun updateLrcPadding(textViewType: Int) {
        val top = DensityUtils.dp2px(20f)
        val bottom = DensityUtils.dp2px(150f)
        // Type 3 uses 50dp sides and all other types 30dp, and lineWidth follows. For example, a
        // 1080px screen at 3x density with 30dp sides gives 1080 − 180 = 900px.
        val horPadding = when (textViewType) {
            1 -> DensityUtils.dp2px(30f)
            3 -> DensityUtils.dp2px(50f)
            else -> DensityUtils.dp2px(30f)
        }
        lineWidth = ScreenHelper.getScreenWidth() - 2 * horPadding
        new_cl?.setPadding(
            horPadding,
            top,
            horPadding,
            bottom
        )
    }

    /**
     * Reads minutes and seconds from characters 1 to 5 of a mark longer than six characters, so
     * "[01:23.45]" gives "01:23" and 83 seconds. Shorter marks, a part that does not split into
     * two fields, or non-numeric fields give -1.
     */
    fun parseTimeMark(timerStr: String): Int {
        if (timerStr.length > 6) {
            //时间戳单位 秒
            var sec = -1
            val time = timerStr.substring(1, 6).split(":")
            try {
                if (time.size == 2) {
                    sec = time[0].toInt() * 60 + time[1].toInt()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return sec
        } else {
            return -1
        }
    }

    /**
     * Starts true, so the first null lookup redraws once.
     */
    private var pendingRefresh = true

    /**
     * Integer line of the last scroll within a paragraph; -1 means none yet.
     */
    private var lastScrolledLine = -1

    data class PlayProgressEvent(val time: Int)

    override fun onVisible() {
        super.onVisible()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("RtlHardcoded")
    fun onListenTextDetailLoaded(lesson: NewListenerDetailBean.Lesson) {
        // New-layout entry point. setShowTranslate already builds sentences with the old
        // lineWidth, so buildSentences runs again after updateLrcPadding to use the padding for
        // this textLocation. setContentShow runs last because the adapter reads the built
        // sentences.
        switchLayout(true)
        this.lesson = lesson

        setShowTranslate((activity as? ListenTextPlayView)?.isTranslateShown() ?: false)

        val showType = when (lesson.textData.textLocation) {
            1 -> Gravity.LEFT
            2 -> Gravity.CENTER_HORIZONTAL
            else -> Gravity.LEFT
        }
        updateLrcPadding(lesson.textData.textLocation)
        buildSentences(lesson.subject, lesson.textData.textLocation)

        content = lesson.getShowContent(lesson.subject, lesson.textData.textLocation)
        setContentShow(showType, lesson.textData.auth)
    }

    override fun provideLayout(): Int = com.belvatia.xxb.english.R.layout.fragment_listener_play_lrc
}
