/*
 * Runs the class-detail screen for one textbook class. It reads the class ids and titles from the
 * activity's intent, loads the class contents from SubjectRepository, and shapes them into one
 * list of wrappers for the view. That list starts with a header, then one grouped video wrapper,
 * then each other item. Score events from EventBus update that same list in place, post a class
 * progress level and redraw the changed row. Taps are routed by content type to other screens.
 * start must run before resume or refresh, because classId is read there, and stop undoes start's
 * EventBus registration.
 */
package com.belvatia.activity.ui.subject.clazz

import android.content.Context
import com.google.gson.Gson
import com.belvatia.activity.AppLike
import com.belvatia.activity.analytics.Analytics
import com.belvatia.activity.data.model.tools.SubjectClassContentBean
import com.belvatia.activity.data.model.tools.SubjectClassContentWrapper
import com.belvatia.activity.data.model.tools.SubjectQuestionLog
import com.belvatia.activity.data.store.DataStore
import com.belvatia.activity.event.subject.ClassProgressEvent
import com.belvatia.activity.event.subject.ScoreUpdateEvent
import com.belvatia.activity.extensions.createMainScope
import com.belvatia.activity.http.repository.CommonRepository
import com.belvatia.activity.http.repository.ResultRepository
import com.belvatia.activity.http.repository.SubjectRepository
import com.belvatia.activity.isNullOrEmpty
import com.belvatia.activity.showToast
import com.belvatia.activity.ui.arithmetic.answer.ArithmeticAnswerActivity
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.activity.ui.browser.BrowserActivity
import com.belvatia.activity.ui.dictation.select.DictationSelectActivity
import com.belvatia.activity.ui.index.character.select.SelectCharacterActivity
import com.belvatia.activity.ui.index.listener.play.ListenTextDetailActivity
import com.belvatia.activity.ui.listening.answer.ListeningAnswerActivity
import com.belvatia.activity.ui.main.course.examres.ExamResourceActivity
import com.belvatia.activity.ui.result.subjectexam.SubjectExamResultActivity
import com.belvatia.activity.ui.speaking.answer.SpeakingAnswerActivity
import com.belvatia.activity.ui.subject.exam.SubjectExamStartActivity
import com.belvatia.activity.ui.subject.exercise.SubjectExerciseActivity
import com.belvatia.activity.ui.subject.video.SubjectVideoActivity
import com.belvatia.activity.ui.word.learn.LearnWordActivity
import com.belvatia.activity.utils.JumpUtils
import com.belvatia.activity.utils.NetworkUtils
import com.belvatia.activity.web.UrlBuilder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 同步课时详情
 */
class SubjectClassPresenter(
    private var context: Context?,
    private val view: SyncClassVideoView
) : SyncClassVideoPresenter {

    /**
     * Keeps its default of 1 (and the ids keep -1) when start finds no extra or the view is not a
     * SubjectClassActivity.
     */
    private var subject: Int = 1
    private var bookId: Int = -1
    private var classId: Int = -1
    private var classTitle: String = ""
    private var subTitle: String = ""

    /**
     * This one list object is rebuilt by refresh, changed in place by onContentScoreUpdate, and
     * handed to the view through showClassList.
     */
    private val contents = mutableListOf<SubjectClassContentWrapper>()

    init {
        // Runs once for each presenter built, before start reads any intent extras.
        DataStore.clear()
    }

    /**
     * The extras are read only when the view is a SubjectClassActivity; any other view leaves the
     * default values.
     */
    override fun start() {
        (view as? SubjectClassActivity)?.let {
            subject = it.intent.getIntExtra("subject", 1)
            bookId = it.intent.getIntExtra("bookId", -1)
            classId = it.intent.getIntExtra("classId", -1)
            classTitle = it.intent.getStringExtra("classTitle") ?: ""
            subTitle = it.intent.getStringExtra("subTitle") ?: ""
        }
        // Must be paired with stop. Greenrobot EventBus throws if the same subscriber is
        // registered twice, so start cannot run twice without a stop in between.
        EventBus.getDefault().register(this)
        CommonRepository.getInstance().reportEvent("H_E_SyncBookDetailExposure")
    }

    override fun resume() {
        // Reloads the whole list on every resume, so scores changed on child screens come back
        // from the server.
        refresh()
        val json = JSONObject()
        json.put("subsection_id", classId)
        json.put("subsection_title", subTitle)
        json.put("cb_title", classTitle)
        Analytics.track("a_view_cb_subsection_detail_page", json)
    }

    override fun stop() {
        EventBus.getDefault().unregister(this)
    }

    override fun refresh() {
        // When there is no context or no network, the network-unavailable state and a toast are
        // shown, and the current list is left as it was.
        if (context == null || !NetworkUtils.isAvailable(context!!)) {
            showLoadFailure(true)
            context?.showToast("无网络")
            return
        }

        // The list is cleared and the header goes in at index 0 before the request starts, so the
        // header is always the first row.
        contents.clear()
        // 头部
        contents.add(SubjectClassContentWrapper(title = classTitle, subTitle = subTitle))

        (view as SubjectClassActivity).createMainScope().launch {
            view.showContentLoading()
            val response = SubjectRepository.getInstance().getSubjectClassContents(classId)
            if (response.isSuccess) {
                response.value?.let {
                    it.data?.also { result ->
                        if (!result.isNullOrEmpty()) {
                            // Type 8 items are gathered into one video group, and every other item
                            // gets its own wrapper in server order. For example, types [1, 8, 6,
                            // 8] give [header, videos(2 items), type 1, type 6].
                            val videos = mutableListOf<SubjectClassContentBean.Content>()
                            for (item in result) {
                                if (item.type == 8) {
                                    videos.add(item)
                                } else {
                                    contents.add(SubjectClassContentWrapper(content = item))
                                }
                            }

                            if (!videos.isNullOrEmpty()) {
                                // Index 1 places the video group right after the header, ahead of
                                // the items already added.
                                contents.add(1, SubjectClassContentWrapper(videos = videos))
                            }

                        } else {
                            // An empty result still shows the list with only its header row.
                            context?.showToast("内容正在整理中...")
                        }
                    }

                    // Reached only on success with a value present, so the view shows the list
                    // only on that path.
                    view.showClassList(contents)
                    view.showContent()
                }
            }

            // Failure is judged by the exception field alone, not by isSuccess.
            if (response.exception != null) {
                showLoadFailure(false)
                view.hideLoading()
                context?.showToast("获取内容出错，请重试")
            }
        }
    }

    /**
     * Runs on the main thread, so it can change contents and call the view directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onContentScoreUpdate(event: ScoreUpdateEvent) {
        var progress = 1
        var isAllContentComplete = true
        var isHighScore = false
        // isHighScore ends true only when every video in every wrapper scores 100. For example,
        // scores [100, 90] give true and then false, and with no videos it stays false.
        var isFirstVideo = true
        var jumpTo = -1
        contents.forEachIndexed { index, subjectClassContentWrapper ->
            subjectClassContentWrapper.videos?.forEach {
                val videoUniqueId = it.videoUniqueId
                if (event.videoUniqueId != null && videoUniqueId == event.videoUniqueId) {
                    // The new score is written before the high-score check, so the updated video
                    // counts toward it.
                    it.score = event.score
                    // jumpTo keeps the index of the last matching wrapper, so the list position of
                    // the updated item is the one that gets redrawn.
                    jumpTo = index
                }

                isHighScore = if (isFirstVideo) {
                    it.score == 100
                } else {
                    isHighScore && it.score == 100
                }
                isFirstVideo = false
            }

            subjectClassContentWrapper.content?.let {
                // Content items match on id and not on videoUniqueId. An empty or null subTitle in
                // the event keeps the old one.
                if (it.id == event.contentId) {
                    it.score = event.score
                    if (event.subTitle?.isNotEmpty() == true) {
                        it.subTitle = event.subTitle
                    }
                    jumpTo = index
                }

                // Becomes true only if every content item has a score above 0. It starts true, so
                // a list with no content items counts as complete.
                isAllContentComplete = when {
                    isAllContentComplete && it.score > 0 -> true
                    else -> false
                }
            }
        }

        // 2 means all content is done and every video scores 100, 1 means all content is done, and
        // 0 means not done. The starting value of 1 is always overwritten here.
        progress = when {
            isAllContentComplete && isHighScore -> 2
            isAllContentComplete -> 1
            else -> 0
        }

        // No event is posted for level 0, so listeners only hear about progress.
        if (progress != 0) {
            EventBus.getDefault().post(ClassProgressEvent(bookId, classId, progress))
        }

        if (jumpTo != -1)
            // Redraws only the last matched row. When nothing matched, the score changes nothing
            // on screen, though progress may still be posted.
            view.refreshItem(jumpTo)
    }

    private fun showLoadFailure(isNetworkUnavailable: Boolean) {
        if (isNetworkUnavailable) {
            view.showNetworkUnavailable()
        } else {
            view.showError()
        }
    }

    override fun loadContent(content: SubjectClassContentWrapper) {

        // A camp with an image takes over the tap and returns early, so neither content routing
        // nor the click analytics runs for it.
        content.camp?.image?.let {
            JumpUtils.jump(view as? BaseActivity, content.camp!!)
            return
        }

        content.content?.let {
            when (it.type) {
                //听写
                1 -> {
                    CommonRepository.getInstance().reportEvent("H_E_SyncBookFuncClick")
                    DictationSelectActivity.start(context, it.id)
                }
                //口算
                2 -> {
                    CommonRepository.getInstance().reportEvent("H_E_SyncBookFuncClick")
                    ArithmeticAnswerActivity.start(context, it.id, classTitle)
                }
                //写单词
                3 -> {
                    CommonRepository.getInstance().reportEvent("H_E_SyncBookFuncClick")
                    LearnWordActivity.start(context, it.id, classTitle)
                }
                //听力
                4 -> {
                    CommonRepository.getInstance().reportEvent("H_E_SyncBookFuncClick")
                    ListeningAnswerActivity.start(context, it.id)
                }
                //口语
                5 -> {
                    CommonRepository.getInstance().reportEvent("H_E_SyncBookFuncClick")
                    SpeakingAnswerActivity.start(context, it.id)
                }

                //练习题
                6 -> {
                    CommonRepository.getInstance().reportEvent("H_E_SyncBookPracClick")
                    SubjectExerciseActivity.start(context, it.id, null, classTitle, subject)
                }

                //考试
                7 -> {
                    CommonRepository.getInstance().reportEvent("H_E_SyncBookExamClick")
                    // A score of -1 marks an exam that has not been taken, which opens the start
                    // screen. Any other score fetches the saved result.
                    if (it.score == -1) {
                        SubjectExamStartActivity.start(
                            context,
                            it.id,
                            it.examTime,
                            it.examQuestionCount,
                            it.name,
                            subject
                        )
                    } else {
                        loadExamResult(it.id)
                    }
                }

                //选字
                10 -> {
                    CommonRepository.getInstance().reportEvent("H_E_SyncBookFuncClick")
                    SelectCharacterActivity.start(context, -1, it.id)
                }

                //听音资源
                12 -> {
                    ListenTextDetailActivity.start(context, null, subject, 5, it.id)
                }

                //试卷资源
                35 -> {
                    ExamResourceActivity.start(context, it.id.toString(), classTitle)
                }

                36 -> {
                    // A completion with score 100 is recorded before the browser opens, so the
                    // item counts as finished on the next refresh.
                    updateCompleteLog(it.id, 36)
                    val url = UrlBuilder.buildUrl(it.id, 3, view as? SubjectClassActivity)
                    BrowserActivity.start(context, url)
                }

                37 -> {
                    updateCompleteLog(it.id, 37)
                    val url = UrlBuilder.buildUrl(it.id, 4, view as? SubjectClassActivity)
                    BrowserActivity.start(context, url)
                }
                else -> {
                    // An unknown type only gets a toast, but the click analytics below still fires
                    // for it.
                    context?.showToast("请更新到最新版本")
                }
            }

            // This is tracked for every routed content type, whether or not a screen opened.
            val json = JSONObject()
            json.put("module_type", it.type)
            json.put("module_name", it.name)
            Analytics.track("a_click_sync_class_module", json)
        }
    }

    /**
     * Sends one log entry, serialized as a JSON array with Gson. Both callbacks are empty, so the
     * outcome never reaches the view.
     */
    private fun updateCompleteLog(id: Int, type: Int) {
        // 上报完成记录
        val logs = mutableListOf<SubjectQuestionLog>()
        logs.add(SubjectQuestionLog().apply {
            contentId = id
            score = 100
            log = ""
            this.type = type
        })
        ResultRepository.getInstance().postSubjectQuestionLog(view as SubjectClassActivity, id, type, Gson().toJson(logs), { }, { })
    }

    override fun onContentSelected(
        ready: Boolean,
        video: SubjectClassContentBean.Content
    ) {
        CommonRepository.getInstance().reportEvent("H_E_SyncBookVideoClick")

        // With no videoId the user gets a toast and nothing is launched, which keeps the !! below
        // from failing.
        if (video.videoId == null) {
            context?.showToast("暂无视频")
            return
        }

        if (!AppLike.instance.isLogin()) {
            // Only for users who are not logged in, the usage count is posted without waiting on
            // GlobalScope. That work is not tied to the activity's lifecycle.
            GlobalScope.launch {
                video.videoId?.let {
                    SubjectRepository.getInstance().postVideoUseTimes(subject, video.videoId!!)
                }
            }
        }

        // Launches no matter how the usage post turns out.
        SubjectVideoActivity.start(context, video.videoId!!, video.id, video.videoUniqueId, true)
    }

    private fun loadExamResult(examId: Int) {
        // The loading state is cleared in both callbacks, so it ends on success or failure. On
        // success the loaded result goes on to the result screen.
        view.showLoading(false)
        SubjectRepository.getInstance().loadExamResult(view as SubjectClassActivity, examId, {
            view.hideLoading()
            SubjectExamResultActivity.start(context, examId, it, subject)
        }) {
            view.hideLoading()
            view.toast("生成成绩报告失败...")
        }
    }
}
