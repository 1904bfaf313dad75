/*
 * Steps a learner through characters passed in the fragment's arguments, fetching each one's
 * detail from the word repository, turning its JSON string fields into lists and handing the
 * result to the view. start reads the arguments and shows the item at the starting index; showNext
 * and showPrevious move currentIndex and call showItem, which either loads that item or shows the
 * completion view. onCompleteOne records full mastery of the current item and stores the returned
 * log, which completion reporting depends on. playAudio and release share one audio subscription.
 */
package com.belvatia.activity.ui.word.knowcharacterstool.charactersdetail

import android.content.Context
import android.graphics.PointF
import androidx.lifecycle.LifecycleOwner
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.belvatia.activity.createSafeMainScope
import com.belvatia.activity.data.model.course.KnowCharactersListBean
import com.belvatia.activity.data.model.course.UpdateCharactersLogResultBean
import com.belvatia.activity.data.model.tools.CharacterWordDetail
import com.belvatia.activity.http.repository.WordRepository
import com.belvatia.activity.rxexoaudio.AudioSource
import com.belvatia.activity.rxexoaudio.RxExoAudio
import com.belvatia.activity.showToast
import com.belvatia.activity.ui.word.knowcharacterstool.listener.IKnowCharactersSubStatusListener
import com.belvatia.activity.utils.ErrorLogger
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.launch
import java.util.Collections

class KnowCharactersDetailPresenter(private val context: Context?, private val view: KnowCharactersDetailView) : KnowCharactersBasePresenter{

    private var listener: IKnowCharactersSubStatusListener? = null
    /**
     * Replaced in start from the arguments; if they hold no list it stays empty, and showItem goes
     * straight to the completion view.
     */
    private var items = mutableListOf<KnowCharactersListBean.ItemDetailBean>()
    private var currentItem: KnowCharactersListBean.ItemDetailBean? = null
    /**
     * Stays -1 until start; showNext and showPrevious do not clamp it, so it can drop below 0 or
     * reach items.size.
     */
    private var currentIndex = -1
    private var wordDetail: CharacterWordDetail.Data? = null
    private var disposable: Disposable? = null
    private var playing = false
    /**
     * Sent as studentCartId when logging; "-1" is kept if the argument is missing.
     */
    private var contentId = "-1"
    private var contentMixId: String? = null
    /**
     * Set only by a successful onCompleteOne; until then showItem does not report completion to
     * the listener.
     */
    private var logResultData: UpdateCharactersLogResultBean.Data? = null

    /**
     * Fills the parsed fields on the data object itself before storing it; with 3 items, index 2
     * gives isLast true and index 0 gives isFirst true.
     */
    private fun applyWordDetail(data: CharacterWordDetail.Data) {
        listener?.onIndexChanged(currentIndex)
        with(data){
            audios = parseAudios(data.audiosString)
            medians = parseMedians(data.medianDataString)
            oriMedians = parseOriMedians(data.oriMedianDataString)
            strokes = parseStrokes(data.strokeDataString)
            wordMeaning = parseWordMeanings(data.wordMeaningString, data.pinyin)
            strokeNames = splitStrokeNames(data.stroke)
        }
        wordDetail = data
        view.showWordDetail(data, isLast = currentIndex >= items.size - 1, isFirst = currentIndex <= 0)

    }

    private fun parseWordMeanings(strString: String?,filterPinyin: String?): List<CharacterWordDetail.WordMeaning> {
        if (strString.isNullOrEmpty()) return Collections.emptyList()
        val origin: MutableList<CharacterWordDetail.WordMeaning> = Gson().fromJson(strString,object :TypeToken<MutableList<CharacterWordDetail.WordMeaning>>(){}.type)
        // Equality match, so a null filterPinyin keeps only meanings whose pinyin is also null.
        return origin.filter { it.pinyin == filterPinyin }
    }

    private fun parseOriMedians(strString: String?): MutableList<String>? {
        if (strString.isNullOrEmpty()) return null
        return Gson().fromJson(strString,object :TypeToken<MutableList<String>>(){}.type)
    }

    private fun parseAudios(strString: String?): MutableList<CharacterWordDetail.StrokeAudio> {
        if (strString.isNullOrEmpty()) return Collections.emptyList()
        return Gson().fromJson(strString,object :TypeToken<MutableList<CharacterWordDetail.StrokeAudio>>(){}.type)
    }

    private fun splitStrokeNames(stroke: String?): List<String> {
        return if (stroke.isNullOrEmpty()) {
            Collections.emptyList()
        } else {
            // Splits on commas without trimming, so "a, b" yields "a" and " b".
            stroke.split(",")
        }
    }

    // Each stroke median is a list of [x, y] pairs
    private fun parseMedians(strokeString: String?): MutableList<MutableList<PointF>>?{
        if (strokeString.isNullOrEmpty()) return null
        val result = mutableListOf<MutableList<PointF>>()

        // Gson reads the numbers as Number; each pair's first two entries become x and y, so
        // [[[10,20],[30,40]]] gives one stroke with points (10,20) and (30,40).
        val medians: MutableList<MutableList<MutableList<Number>>> = Gson().fromJson(strokeString,object :TypeToken<MutableList<MutableList<MutableList<Number>>>>(){}.type)
        medians.forEach { strokeMedian ->
            val points = mutableListOf<PointF>()
            strokeMedian.forEach {
                val pointF = PointF(it[0].toFloat(), it[1].toFloat())
                points.add(pointF)
            }
            result.add(points)
        }
        return result
    }

    private fun parseStrokes(strokeString: String?): MutableList<String> {
        if (strokeString.isNullOrEmpty()) return Collections.emptyList()
        return Gson().fromJson(strokeString,object :TypeToken<MutableList<String>>(){}.type)
    }

    private fun loadCharactersDetail(){
        (view as? LifecycleOwner)?.createSafeMainScope()?.launch {
            view.showLoading(false)
            // Captured before the suspending call so the reply can be matched to the item that
            // asked for it.
            val requested = currentItem
            // A missing item or id sends -1 as the unique id.
            val result = WordRepository.getInstance().getCharacterWordDetail(currentItem?.questionUniqueId?.toLong() ?: -1, questionMixId = currentItem?.questionMixId )
            // An answer for an item no longer current is dropped, so a late one cannot replace it.
            if (result.isSuccess && requested === currentItem){
                result.value?.let {
                    applyWordDetail(it.data)
                }
            }
            // Errors are logged whether or not the detail was applied, and hideLoading runs in
            // both cases.
            result.exception?.let {
                ErrorLogger.logDetailError(it.msg)
            }
            view.hideLoading()
        }
    }

    /**
     * A negative index shows the first item, but currentIndex itself is left unchanged. An index
     * past the end shows the completion view. The listener hears of completion here if a log
     * result has already been stored, and from onCompleteOne when a log still pending returns.
     */
    private fun showItem(index: Int){
        val safeIndex = if (index < 0) 0 else index
        if (safeIndex >= items.size){
            logResultData?.let { logResult ->
                listener?.onAllCompleted(logResult,items)
            }
            view.showAllCompleted()
            return
        }
        currentItem = items[safeIndex]
        currentItem?.let {
            listener?.onWordChanged(it.word)
        }
        loadCharactersDetail()
    }

    fun showPrevious(){
        // At index 0 this yields -1; showItem then shows item 0 while currentIndex stays -1.
        currentIndex--
        showItem(currentIndex)
    }

    fun showNext(){
        // Moving past the last item leaves currentIndex equal to items.size, which onCompleteOne
        // checks to report completion.
        currentIndex++
        showItem(currentIndex)
    }


    /**
     * Logs the current item at mastery degree 100 and level 1; on success it stores the log and,
     * if the learner has already moved past the end, reports completion then, for the case where
     * showItem ran before any log was stored.
     */
    fun onCompleteOne(){
        (view as? LifecycleOwner)?.createSafeMainScope()?.launch {
            // Nothing is sent if no item has been shown yet.
            val itemCompleted = currentItem ?: return@launch
            val log = WordRepository.getInstance().updateCharactersLog(
                studentCartId = contentId,
                questionMixId = contentMixId,
                uniqueId = itemCompleted.questionUniqueId,
                masteryDegree = 100,
                masteryLevel = 1
            )
            if (log.isSuccess){
                log.value?.let { result->
                    logResultData = result.data
                    listener?.onIndexChanged(currentIndex)
                    if (currentIndex >= items.size) listener?.onAllCompleted(result.data, items)
                }
            }
            log.exception?.let {
                ErrorLogger.logUpdateError(it.msg)
            }
        }

    }

    fun playAudio(){
        // Ends any earlier playback subscription first, so only one runs at a time.
        disposable?.dispose()
            // With no detail loaded yet, nothing plays.
            val detail = wordDetail ?: return
        disposable = RxExoAudio.instance.play(AudioSource.of(detail.wordAudio))
            .subscribe({ }, {
                playing = false
                view.showPlayStopped()
                context?.showToast("播放出错")
                view.updatePlayControls()
            }, {
                playing = false
                view.showPlayStopped()
                view.updatePlayControls()
            })
            .apply {
                disposable = this
                view.showPlayStarted()
                view.addDisposable(this)
            }
    }

    fun release(){
        // With the listener cleared, later coroutine results no longer notify it.
        listener = null
        disposable?.dispose()
        // Stops the shared player instance, not just this presenter's subscription.
        RxExoAudio.instance.stop()
        view.showPlayStopped()
    }

    /**
     * Arguments are read only when the view is the fragment; otherwise items stays empty and
     * showItem(-1) shows the completion view.
     */
    override fun start() {
        (view as? KnowCharactersDetailFragment)?.arguments?.let { args ->
            listener = args.getParcelable("listener")
            items = args.getParcelableArrayList("detail_character") ?: mutableListOf()
            // getInt returns 0 when the key is absent.
            currentIndex = args.getInt("current_index")
            contentId = args.getString("content_id") ?: "-1"
            contentMixId = args.getString("content_mix_id")
        }
        showItem(currentIndex)
    }
}
