/*
 * Fetches the content's characters in a coroutine, shows loading, error or empty states in its own
 * LoadingLayout, and hands the list with a start position to KnowCharactersDetailFragment. The
 * fragment reports back through a StatusListener whose host points at this activity from onCreate
 * to onDestroy. The activity turns those reports into the title, the n/total counter, and on
 * completion a mastered count and a ScoreUpdateEvent on EventBus.
 */
package com.belvatia.activity.ui.index.character.select

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.belvatia.activity.createSafeMainScope
import com.belvatia.activity.data.model.course.KnowCharactersListBean
import com.belvatia.activity.data.model.course.UpdateCharactersLogResultBean
import com.belvatia.activity.event.subject.ScoreUpdateEvent
import com.belvatia.activity.http.repository.WordRepository
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.activity.ui.word.knowcharacterstool.charactersdetail.KnowCharactersDetailFragment
import com.belvatia.activity.ui.word.knowcharacterstool.listener.IKnowCharactersSubStatusListener
import com.belvatia.xxb.english.R
import kotlinx.android.parcel.IgnoredOnParcel
import kotlinx.android.parcel.Parcelize
import kotlinx.coroutines.launch
import kotlinx.android.synthetic.main.activity_select_character.*
import org.greenrobot.eventbus.EventBus

/**
 * The characters of a class content, learnt one by one on KnowCharactersDetailFragment; index is
 * where to begin (-1: the first).
 */
class SelectCharacterActivity : BaseActivity() {

    companion object {
        fun start(context: Context?, index: Int, contentId: Int) {
            context ?: return
            context.startActivity(
                Intent(context, SelectCharacterActivity::class.java)
                    .putExtra("index", index)
                    .putExtra("contentId", contentId)
            )
        }
    }

    /** Hands the page's reports to the screen that is showing it. */
    @Parcelize
    class StatusListener : IKnowCharactersSubStatusListener {

        /**
         * Not written to the parcel: a listener restored from a parcel has no host and drops every
         * report until one is set.
         */
        @IgnoredOnParcel
        var host: SelectCharacterActivity? = null

        override fun onIndexChanged(index: Int) {
            host?.showIndex(index)
        }

        override fun onWordChanged(word: String) {
            host?.showWord(word)
        }

        /**
         * Only the result is used; the items are ignored.
         */
        override fun onAllCompleted(result: UpdateCharactersLogResultBean.Data, items: MutableList<KnowCharactersListBean.ItemDetailBean>) {
            host?.showCompleted(result)
        }
    }

    private var contentId = -1
    private var total = 0
    /**
     * One listener per screen, passed to each fragment this screen creates.
     */
    private val listener = StatusListener()

    override fun provideLayout(): Int = R.layout.activity_select_character

    override fun baseMode(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        contentId = intent.getIntExtra("contentId", -1)
        // Set before the fragment exists, so its first reports reach this screen.
        listener.host = this
        selectCharBackIv.setOnClickListener { finish() }
        selectCharLoadingLl.setOnRetryClickListener(View.OnClickListener { loadCharacters() })
        loadCharacters()
    }

    private fun loadCharacters() {
        selectCharLoadingLl.showLoading()
        createSafeMainScope().launch {
            val result = WordRepository.instance.getKnowCharactersList(contentId)
            val characters = result.value?.data.orEmpty()
            when {
                // On failure the error state shows, plus a toast when the exception carries a
                // non-empty message.
                !result.isSuccess -> {
                    selectCharLoadingLl.showError()
                    result.exception?.msg?.takeIf { it.isNotEmpty() }?.let { toast(it) }
                }
                characters.isEmpty() -> selectCharLoadingLl.showEmpty()
                else -> {
                    selectCharLoadingLl.showContent()
                    total = characters.size
                    // Clamped to the list: -1 becomes 0, and 9 with 5 characters becomes 4; the
                    // list is non-empty here, so the range is valid.
                    val index = intent.getIntExtra("index", -1).coerceIn(0, total - 1)
                    // replace swaps in a new fragment on each load instead of stacking one;
                    // commitAllowingStateLoss lets a load that ends after the state is saved still
                    // commit.
                    supportFragmentManager.beginTransaction().replace(
                        R.id.selectCharContainerFl,
                        KnowCharactersDetailFragment.newInstance(listener, ArrayList(characters), index, contentId.toString(), null)
                    ).commitAllowingStateLoss()
                }
            }
        }
    }

    private fun showWord(word: String) {
        selectCharTitleTv.text = word
    }

    private fun showIndex(index: Int) {
        // Capped at total, so with 5 characters an index one past the end still reads 5/5.
        selectCharIndexTv.text = "${(index + 1).coerceAtMost(total)}/$total"
    }

    private fun showCompleted(result: UpdateCharactersLogResultBean.Data) {
        selectCharIndexTv.text = getString(R.string.quiz_char_mastered, result.masteredCount, result.totalCount)
        // Other screens get the new score through EventBus.
        EventBus.getDefault().post(ScoreUpdateEvent(contentId, result.score))
    }

    override fun onDestroy() {
        // Cleared so late reports from the fragment do not reach a destroyed screen.
        listener.host = null
        super.onDestroy()
    }
}
