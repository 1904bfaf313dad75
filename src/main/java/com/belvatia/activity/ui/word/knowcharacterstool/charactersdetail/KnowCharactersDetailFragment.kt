/*
 * Shows one character's detail and hands every button to a KnowCharactersDetailPresenter, which
 * answers through the KnowCharactersDetailView calls here. The fragment itself keeps only the last
 * shown detail, which decides whether the play button can be used. The presenter is created after
 * the click listeners are set, so a tap before that does nothing. It is released when the view is
 * torn down.
 */
package com.belvatia.activity.ui.word.knowcharacterstool.charactersdetail

import android.os.Bundle
import android.view.View
import com.belvatia.activity.data.model.course.KnowCharactersListBean
import com.belvatia.activity.data.model.tools.CharacterWordDetail
import com.belvatia.activity.ui.base.BaseFragment
import com.belvatia.activity.ui.word.knowcharacterstool.listener.IKnowCharactersSubStatusListener
import com.belvatia.xxb.english.R
import kotlinx.android.synthetic.main.fragment_know_characters_detail.*

/**
 * One character of the list at a time: the character, pinyin, strokes and meanings, its reading,
 * "learnt" (logs mastery), and previous/next; next after the last one completes the list.
 */
class KnowCharactersDetailFragment : BaseFragment(), KnowCharactersDetailView {

    companion object {
        /**
         * Packs the host listener, the whole list, the starting index and both content ids into
         * arguments; contentMixId may be null. Readers of these arguments must use the same keys.
         */
        fun newInstance(
            listener: IKnowCharactersSubStatusListener,
            characters: ArrayList<KnowCharactersListBean.ItemDetailBean>,
            currentIndex: Int,
            contentId: String,
            contentMixId: String?
        ) = KnowCharactersDetailFragment().apply {
            arguments = Bundle().apply {
                putParcelable("listener", listener)
                putParcelableArrayList("detail_character", characters)
                putInt("current_index", currentIndex)
                putString("content_id", contentId)
                putString("content_mix_id", contentMixId)
            }
        }
    }

    private var presenter: KnowCharactersDetailPresenter? = null
    private var detail: CharacterWordDetail.Data? = null

    override fun provideLayout(): Int = R.layout.fragment_know_characters_detail

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        charPlayTv.setOnClickListener { presenter?.playAudio() }
        charPrevTv.setOnClickListener { presenter?.showPrevious() }
        charNextTv.setOnClickListener { presenter?.showNext() }
        charLearntTv.setOnClickListener {
            // Disabled at once so a second tap cannot report the same character twice;
            // showWordDetail enables it again for the next character.
            charLearntTv.isEnabled = false
            presenter?.onCompleteOne()
        }
        presenter = KnowCharactersDetailPresenter(context, this).also { it.start() }
    }

    override fun showWordDetail(data: CharacterWordDetail.Data, isLast: Boolean, isFirst: Boolean) {
        detail = data
        charContentLl.visibility = View.VISIBLE
        charCompletedTv.visibility = View.GONE
        charWordTv.text = data.word
        charPinyinTv.text = data.pinyin
        // The strokes template gets the stroke count and the names joined by "、", so three stroke
        // names give 3 and the three names in one string.
        charStrokeTv.text = getString(R.string.quiz_char_strokes, data.strokeNames.size, data.strokeNames.joinToString("、"))
        // One meaning per line; a null meaning gives an empty line.
        charMeaningTv.text = data.wordMeaning.joinToString("\n") { it.meaning.orEmpty() }
        // INVISIBLE rather than GONE keeps the button row laid out the same on the first
        // character.
        charPrevTv.visibility = if (isFirst) View.INVISIBLE else View.VISIBLE
        charNextTv.setText(if (isLast) R.string.quiz_char_finish else R.string.quiz_char_next)
        charLearntTv.isEnabled = true
        updatePlayControls()
    }

    override fun showAllCompleted() {
        charContentLl.visibility = View.GONE
        charCompletedTv.visibility = View.VISIBLE
    }

    override fun showPlayStarted() {
        charPlayTv.isSelected = true
        charPlayTv.setText(R.string.quiz_stop)
    }

    override fun showPlayStopped() {
        // The ?. calls make this a no-op when the view lookup gives null, as it can once the view
        // is gone.
        charPlayTv?.isSelected = false
        charPlayTv?.setText(R.string.quiz_play)
    }

    override fun updatePlayControls() {
        // Enabled only when the shown detail has audio; before any detail arrives, detail is null
        // and the button stays disabled.
        charPlayTv.isEnabled = !detail?.wordAudio.isNullOrEmpty()
    }

    override fun onDestroyView() {
        presenter?.release()
        super.onDestroyView()
    }
}
