/*
 * Renders lesson paragraphs as lyric rows, makes each sentence clickable, colours the sentence
 * being played and places an animated SVGA icon beside it. The caller first fills `sentences`,
 * then calls `updatePlayingParagraph(time)`, which sets each paragraph's `isPlaying` flag and
 * picks `currentSentence`. Rebinding then lets `convert` style the text through
 * `showDetailHighLight`. For the playing row, `convert` posts `LrcLayoutUpdater`, which measures
 * line counts with `buildHoldText` in `hold_play_tv` and pads `hold_cl` so the icon sits on the
 * sentence's first line.
 */
package com.belvatia.activity.ui.index.listener

import android.content.Context
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.belvatia.activity.data.model.tools.NewListenerDetailBean
import com.belvatia.activity.extensions.ItemClickSpan
import com.belvatia.activity.extensions.SpanUtils
import com.belvatia.activity.utils.DensityUtils
import com.belvatia.xxb.english.R
import com.opensource.svgaplayer.SVGADrawable
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import kotlinx.android.synthetic.main.layout_new_play_lrc_item.view.*

class NewPlayLrcAdapter(list: List<NewListenerDetailBean.Lesson.Paragraph>,
                        context: Context?) :
        BaseQuickAdapter<NewListenerDetailBean.Lesson.Paragraph, BaseViewHolder>(R.layout.layout_new_play_lrc_item, list.toMutableList()) {
    // `updatePlayingParagraph` scans this constructor list, not the mutable copy handed to the
    // base adapter, so later edits to the adapter data are not seen there.
    private val paragraphs = list
    // Flat list searched by `sentenceIndex` for clicks and by time for `currentSentence`; while it
    // is empty, clicks do nothing and `currentSentence` keeps its last value.
    var sentences = arrayListOf<NewListenerDetailBean.Lesson.LocalSentence>()
    var currentIndex = -1
    // Its index range sets the blue highlight and its start and end times bound `buildHoldText`;
    // when null, the highlight range is 0..0 and the hold text is empty.
    var currentSentence: NewListenerDetailBean.Lesson.LocalSentence? = null
    // Mode 2 centres the text and widens the side padding; mode 1 and any other value keep the
    // left-aligned defaults.
    var displayMode = 1
    var selectedSentence: NewListenerDetailBean.Lesson.LocalSentence? = null
    var sentenceClickListener: ((NewListenerDetailBean.Lesson.LocalSentence) -> Unit)? = null
    var showTranslation = false
    var showDetail = false

    // Created lazily on the first bind and reused by every later row.
    private var svgaParser: SVGAParser? = null
    private var playingSvgaView: SVGAImageView? = null
    private var playingParagraph: NewListenerDetailBean.Lesson.LocalParagraph? = null

    // Finds the first sentence whose `sentenceIndex` matches; with no match or no listener set,
    // the tap is ignored.
    private fun dispatchSentenceClick(sentenceIndex: Int) {
        if (sentences.isEmpty()) return
        sentences.firstOrNull { it.sentenceIndex == sentenceIndex }?.let { sentence ->
            sentenceClickListener?.invoke(sentence)
        }
    }

    // Default padding is 15dp on the left, 37.5dp on the right and 15dp at the bottom, with no top
    // padding.
    override fun convert(helper: BaseViewHolder, item: NewListenerDetailBean.Lesson.Paragraph) {
        helper.itemView.apply {
            if (item != null) {
                var pBottomPadding = DensityUtils.dpToPx(15f)
                var pTopPadding = 0
                var pLeftPadding: Int = DensityUtils.dpToPx(15f)
                var pRightPadding: Int = DensityUtils.dpToPx(37.5f)
                var gravity = Gravity.LEFT
                when (displayMode) {
                    1 -> {

                    }
                    2 -> {
                        gravity = Gravity.CENTER_HORIZONTAL
                        pLeftPadding = DensityUtils.dpToPx(30f)
                        pRightPadding = DensityUtils.dpToPx(50f)
                    }
                }
                lrc_play_tv?.gravity = gravity
                lrc_item_p?.setPadding(pLeftPadding, pTopPadding, pRightPadding, pBottomPadding)
                showDetailHighLight(lrc_play_tv, item)
                // `lineCount` and height are only meaningful after layout, so the measurement is
                // posted to run once the TextView has been laid out.
                if (item.localParagraph?.isPlaying == true) {
                    lrc_play_tv?.post(LrcLayoutUpdater(item, this, this@NewPlayLrcAdapter, item))
                } else {
                    lrc_play_iv?.visibility = View.INVISIBLE
                }
                // Runs for every bound row, so `playingSvgaView` ends up as the most recently
                // bound icon, not necessarily the playing one.
                playLrcSvga(lrc_play_iv)
            }
        }
    }

    private fun playLrcSvga(lrcPlayIv: SVGAImageView) {
        if (context == null) {
            return
        }
        if (svgaParser == null) {
            svgaParser = SVGAParser(context)
        }
        playingSvgaView = lrcPlayIv
        svgaParser?.decodeFromAssets("playing_lrc.svga", SvgaLoadCallback(lrcPlayIv))
    }

    // Returns two full-width spaces followed by the text of every sentence that comes before the
    // one matching `currentSentence` by both start and end time. For example, if the sentences are
    // "A." and "B." and "B." is current, the result is the two spaces plus "A.". With
    // `withPlaceholder`, one extra character is appended. If no sentence matches, the whole
    // paragraph is returned without that character.
    private fun buildHoldText(item: NewListenerDetailBean.Lesson.Paragraph, withPlaceholder: Boolean = false): String {
        if (currentSentence == null) {
            return ""
        }
        val builder = StringBuilder()
        builder.append("　")
        builder.append("　")
        item.localParagraph?.sentenceList?.forEach {
            if (it.startTime == currentSentence!!.startTime
                    && it.endTime == currentSentence!!.endTime) {
                if (withPlaceholder) {
                    builder.append("占")
                }
                return builder.toString()
            }
            builder.append(it.sentenceText)
        }
        return builder.toString()
    }

    // Adds spans in a fixed order: one click span per sentence, black over all the text, grey over
    // each translation when both flags are set, and blue over the current sentence range, applied
    // last and only in the playing paragraph.
    private fun showDetailHighLight(tv: TextView, item: NewListenerDetailBean.Lesson.Paragraph) {
        val startIndex = currentSentence?.startIndexInParagraph ?: 0
        val endIndex = currentSentence?.endIndexInParagraph ?: 0
        item.localParagraph?.paragraphContent?.let { content ->
            val spannable = SpanUtils.toSpannable(content)
            // 增加音频可点击
            val sentences = item.localParagraph?.sentenceList
            sentences?.let { list ->
                if (list.isNotEmpty()) {
                    list.forEach {
                        val clickSpan = ItemClickSpan(it.startIndexInParagraph,it.endIndexInParagraph)
                        clickSpan.setClickListener { _ ,_ ->
                            dispatchSentenceClick(it.sentenceIndex)
                        }
                        spannable.setSpan(
                                clickSpan,
                                it.startIndexInParagraph,
                                it.endIndexInParagraph,
                                SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }

            SpanUtils.setColor(spannable, "#000000", 0, content.length)
            if (showTranslation && showDetail) {
                item.localParagraph?.sentenceList?.forEach {
                    // The translation is taken to be the tail of the sentence range. For example,
                    // an end index of 40 and a translation of 10 characters colour 30..40 grey.
                    SpanUtils.setColor(spannable, "#999999", it.endIndexInParagraph - (it.translate?.length
                            ?: 0), it.endIndexInParagraph)
                }
            }
            if (item.localParagraph?.isPlaying == true) {
                playingParagraph = item.localParagraph
                SpanUtils.setColor(spannable, "#3BA1FF", startIndex, endIndex)
            }
            // `LinkMovementMethod` passes taps on the text view to the clickable spans inside it.
            tv.movementMethod = LinkMovementMethod.getInstance()
            tv.text = spannable
        }
    }

    // Intervals are half-open, so a time of exactly `paragraphEndTime` does not count. Each
    // paragraph's flag is rewritten on every call. If several paragraphs contain the time, the
    // last one is returned. Returns null when no paragraph matches.
    fun updatePlayingParagraph(time: Int): NewListenerDetailBean.Lesson.LocalParagraph? {
        var playingParagraph: NewListenerDetailBean.Lesson.LocalParagraph? = null
        this@NewPlayLrcAdapter.paragraphs.forEach {
            it.localParagraph?.let { paragraph ->
                if (time in paragraph.paragraphStartTime until paragraph.paragraphEndTime) {
                    // Searches the whole `sentences` list, not just this paragraph's sentences;
                    // the last match wins, and with no match `currentSentence` keeps its old
                    // value.
                    sentences.forEach { sentence ->
                        if (time in sentence.startTime until sentence.endTime) {
                            currentSentence = sentence
                        }
                    }
                    paragraph.isPlaying = true
                    playingParagraph = paragraph
                } else {
                    paragraph.isPlaying = false
                }
            }
        }
        return playingParagraph
    }

    // When decoding succeeds, the drawable is set and started at once; decode errors are ignored
    // and the view keeps whatever it showed before.
    class SvgaLoadCallback(private val view: SVGAImageView?) : SVGAParser.ParseCompletion {
        override fun onComplete(videoItem: SVGAVideoEntity) {
            val drawable = SVGADrawable(videoItem)
            view?.apply {
                setImageDrawable(drawable)
                startAnimation()
            }
        }

        override fun onError() {

        }
    }

    // `convert` passes the same paragraph as both `item` and `holdParagraph`.
    class LrcLayoutUpdater(private val item: NewListenerDetailBean.Lesson.Paragraph,
                                   private val itemView: View,
                                   private val adapter: NewPlayLrcAdapter,
                           private val holdParagraph: NewListenerDetailBean.Lesson.Paragraph) : Runnable {
        override fun run() {
            val totalLines = itemView.lrc_play_tv.lineCount
            // Average line height uses integer division: for example, 300px over 4 lines gives
            // 75px. A zero line count is treated as 1.
            val lineHeight = (itemView.lrc_play_tv?.height ?: 0) / (if (totalLines > 0) totalLines else 1)
            itemView.hold_play_tv?.text = adapter.buildHoldText(holdParagraph)
            val startLinesInParagraph = itemView.hold_play_tv.lineCount
            itemView.hold_play_tv?.text = adapter.buildHoldText(holdParagraph, true)
            val endLinesInParagraph = itemView.hold_play_tv.lineCount
            val startLine: Int
            // The nudge depends on the prefix's line count, not on the final `startLine`: +5dp
            // when the prefix fits on one line, -5dp when it fills every line, otherwise 0, and
            // always 0 for a single-line paragraph.
            var iconNudge = if (startLinesInParagraph - 1 == 0) DensityUtils.dpToPx(5f) else if (startLinesInParagraph == totalLines) -DensityUtils.dpToPx(5f) else 0
            if (totalLines == 1) {
                iconNudge = 0
            }

            // The placeholder stands for the sentence's first character. If it still fits on the
            // last line of the preceding text, the sentence starts on that line (zero-based start
            // - 1). Otherwise it wraps and starts on line start. For example, a 3-line prefix
            // gives startLine = 2 or startLine = 3.
            if (startLinesInParagraph == endLinesInParagraph) {
                startLine = startLinesInParagraph - 1
            } else {
                startLine = startLinesInParagraph
            }

            // Stores the measured values on the paragraph model so other code can reuse them.
            item.localParagraph?.apply {
                this.totalLines = totalLines.toFloat()
                this.singleLineHeight = lineHeight
            }

            // startLine is a zero-based line index. The padding below is lineHeight * startLine
            // plus half a line, minus half the 12dp icon, plus iconNudge.
            adapter.currentSentence?.startLinesInParagraph = startLine.toFloat()

            // 0.5 个item 的高度 - 0.5 个icon 高度
            itemView.hold_cl?.setPadding(0, lineHeight * startLine + (lineHeight / 2 - DensityUtils.dpToPx(12f) / 2) + iconNudge, 0, 0)
            // For example, with lineHeight 75, startLine 2, a 36px icon and no nudge, the top
            // padding set just above is 150 + (37 - 18) = 169px. The icon is made visible and
            // animated only after that padding has been applied.
            itemView.lrc_play_iv?.visibility = View.VISIBLE
            itemView.lrc_play_iv?.startAnimation()
        }

    }

    fun onPlayingChanged(isPlaying: Boolean) {}
}
