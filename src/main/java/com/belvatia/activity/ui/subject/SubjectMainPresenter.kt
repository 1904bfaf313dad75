/*
 * Drives one subject's textbook screen. It reads the subject from the fragment arguments and
 * restores that subject's saved book, grade, edition and term from AppStore. It then loads a flat
 * list of unit headers and sections, either by the remembered book or by those filters. Each
 * load's mapping lambda resets the counters, rewrites bookInfo and the stored book id, and builds
 * the list. ClassListCallback stores that list and calls loadCourseStructure, which fetches the
 * switch info once, caches it and renders once both parts are present. start must run first so
 * subjectName and the stored values are set, and stop undoes the EventBus registration that start
 * makes.
 */
package com.belvatia.activity.ui.subject

import android.content.Context
import com.belvatia.activity.AppLike
import com.belvatia.activity.createIoScope
import com.belvatia.activity.isNullOrEmpty
import com.belvatia.activity.showToast
import com.belvatia.activity.data.model.course.CourseStructureBean
import com.belvatia.activity.data.model.tools.SubjectCateBean
import com.belvatia.activity.data.model.tools.SubjectClassWrapper
import com.belvatia.activity.data.store.AppStore
import com.belvatia.activity.event.notify.LoginNotify
import com.belvatia.activity.extensions.createMainScope
import com.belvatia.activity.http.repository.CommonRepository
import com.belvatia.activity.http.repository.SubjectRepository
import com.belvatia.activity.ui.subject.clazz.SubjectClassActivity
import com.belvatia.activity.utils.GradeFormatter
import com.belvatia.activity.utils.NetworkUtils
import com.belvatia.activity.utils.SyncTimeHelper
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SubjectMainPresenter(private val context: Context?, private val view: SubjectView) : SubjectPresenter {

    /**
     * Overwritten in start from the "subject" argument. It picks the name and sync call there and
     * is passed to every repository request.
     */
    private var subjectType = 1
    /**
     * Key for every AppStore read and write, so each subject keeps its own book, grade, edition,
     * term and flag.
     */
    private var subjectName = "语文"
    private var taskStatuses: ArrayList<Int>? = null
    private var bookInfo: SubjectCateBean.BookInfo? = null
    private var courseStructure: CourseStructureBean? = null
    private var classList: List<SubjectClassWrapper>? = null
    /**
     * Rebuilt by each mapping lambda. A section counts as finished whenever its finished value
     * differs from UNFINISHED.
     */
    private var sectionCount = 0
    private var finishedCount = 0
    /**
     * -1 means no remembered book or grade.
     */
    private var bookId = -1
    private var gradeId = -1
    /**
     * Stay null until stored values or selectCourse fill them. They are passed unchanged to the
     * filtered load.
     */
    private var savedEdition: Int? = null
    private var savedTerm: Int? = null

    /**
     * Runs on the result of the mapping lambda. A non-empty list replaces classList. An empty list
     * clears classList and shows the empty state instead.
     */
    private class ClassListCallback(private val context: Context, private val presenter: SubjectMainPresenter) : (List<SubjectClassWrapper>) -> Unit {
        override fun invoke(classes: List<SubjectClassWrapper>) {
            onClassListLoaded(classes)
        }

        /**
         * Runs after the mapping lambda, so the counters and bookInfo are already updated when the
         * list arrives.
         */
        private fun onClassListLoaded(list: List<SubjectClassWrapper>) {
            if (list.isNotEmpty()) {
                presenter.classList = list
            } else {
                presenter.classList = null
                presenter.view.showEmpty()
                context.showToast("无当前已选课本")
            }
            // Called in both branches. With an empty list it can only fetch and cache the
            // structure, because rendering needs a non-empty classList.
            presenter.loadCourseStructure()
        }

    }

    override fun requestClassList() {
        // Without a context nothing loads and the view keeps its current state.
        if (context == null) return
        if (!NetworkUtils.isConnected(context)) {
            view.showNetworkUnavailable()
            return
        }
        view.showContentLoading()
        // A bookId other than -1 means a book was remembered for this subject, so classes are
        // loaded by book. Otherwise they are loaded by the grade, edition and term chosen in
        // selectCourse.
        if (bookId != -1) {
            SubjectRepository.getInstance()
                    .loadSubjectClasses(
                            (view as SubjectMainFragment),
                            subjectType,
                            bookId,
                            {
                                // Reset before mapping so a reload does not add onto the previous
                                // totals.
                                sectionCount = 0
                                finishedCount = 0
                                taskStatuses = it.taskInfo
                                bookInfo = it.bookInfo
                                // The returned book id replaces the local one and is saved per
                                // subject. Later loads, including each resume, then take the
                                // by-book branch even after a filtered load.
                                bookId = bookInfo!!.bookId
                                AppStore.setBookId(subjectName, bookId)
                                // No units yields an empty list, which ClassListCallback turns
                                // into the empty state.
                                if (it.units.isNullOrEmpty()) return@loadSubjectClasses ArrayList<SubjectClassWrapper>()
                                val structure = ArrayList<SubjectClassWrapper>()
                                // Flattens each unit into one header entry followed by one entry
                                // per section. For example, units of 3 and 2 sections give 7
                                // entries and sectionCount 5.
                                it.units!!.forEach {
                                    structure.add(SubjectClassWrapper(it.unit))
                                    it.sections.forEach {
                                        // Recommendation marks show only while the subject's flag
                                        // is unset. openSubjectClass sets the flag on the first
                                        // class opened.
                                        val recommend = !AppStore.isFlagSet(subjectName) && it.isRecommend
                                        structure.add(SubjectClassWrapper(null, it.title, it.subTitle, it.id, it.finished, it.latestRecord, recommend, it.hasVideo))
                                        if (it.finished != SubjectCateBean.Section.UNFINISHED) finishedCount++
                                        sectionCount++
                                    }
                                }
                                structure
                            },
                            ClassListCallback(context, this),
                            {
                                // Cleared so a later loadCourseStructure cannot render a stale
                                // list.
                                classList = null
                                // Code 10008 is handled like empty content and still loads the
                                // structure. Any other code shows the error state.
                                when (it.code) {
                                    10008 -> {
                                        view.showEmpty()
                                        loadCourseStructure()
                                    }
                                    else -> {
                                        view.showError()
                                    }
                                }
                            }
                    )
        } else {
            // Same mapping and callbacks as the by-book branch. Only the request differs, taking
            // grade, term and edition instead of a book id.
            SubjectRepository.getInstance()
                    .loadFilteredSubjectClasses(
                            (view as SubjectMainFragment),
                            subjectType,
                            gradeId,
                            savedTerm,
                            savedEdition,
                            {
                                sectionCount = 0
                                finishedCount = 0
                                taskStatuses = it.taskInfo
                                bookInfo = it.bookInfo
                                bookId = bookInfo!!.bookId
                                AppStore.setBookId(subjectName, bookId)
                                if (it.units.isNullOrEmpty()) return@loadFilteredSubjectClasses ArrayList<SubjectClassWrapper>()
                                val structure = ArrayList<SubjectClassWrapper>()
                                it.units!!.forEach {
                                    structure.add(SubjectClassWrapper(it.unit))
                                    it.sections.forEach {
                                        val recommend = !AppStore.isFlagSet(subjectName) && it.isRecommend
                                        structure.add(SubjectClassWrapper(null, it.title, it.subTitle, it.id, it.finished, it.latestRecord, recommend, it.hasVideo))
                                        if (it.finished != SubjectCateBean.Section.UNFINISHED) finishedCount++
                                        sectionCount++
                                    }
                                }
                                structure
                            },
                            ClassListCallback(context, this),
                            {
                                classList = null
                                when (it.code) {
                                    10008 -> {
                                        view.showEmpty()
                                        loadCourseStructure()
                                    }
                                    else -> {
                                        view.showError()
                                    }
                                }
                            }
                    )
        }
    }


    override fun requestCourseStructure() {
        // Only a cached structure is shown. Nothing is requested here when it is missing.
        val structure = courseStructure
        if (structure != null) {
            // -1 stands for "no saved edition or term".
            view.showCourseStructure(structure, savedEdition ?: -1, gradeId, savedTerm ?: -1)
        }
    }

    /**
     * The two checks are independent. A success with a value shows the first banner, or null if
     * there are none, and an exception shows null.
     */
    override fun requestBannerDetail() {
        (view as SubjectMainFragment).createMainScope().launch {
            val resource = CommonRepository.getInstance().getBannerImages(23, 1)
            if (resource.isSuccess) {
                resource.value?.let {
                    view.showBannerDetail(it.data.banners.firstOrNull())
                }
            }
            if (resource.exception != null) {
                view.showBannerDetail(null)
            }
        }
    }

    /**
     * Reloads both banners and the class list on every resume. The course structure stays cached
     * for the presenter's lifetime.
     */
    override fun resume() {
        requestBannerDetail()
        loadBottomBannerInfo()
        requestClassList()
    }

    override fun start() {
        (view as? SubjectMainFragment)?.let {
            // Missing arguments or a missing key both give 1.
            subjectType = it.arguments?.getInt("subject", 1) ?: 1
        }
        // Any type other than 2 or 3 is handled the same as 1.
        when (subjectType) {
            1 -> {
                SyncTimeHelper.getInstance().syncTime(101)
                subjectName = "语文"
            }
            2 -> {
                SyncTimeHelper.getInstance().syncTime(102)
                subjectName = "数学"
            }
            3 -> {
                SyncTimeHelper.getInstance().syncTime(103)
                subjectName = "英语"
            }
            else -> {
                SyncTimeHelper.getInstance().syncTime(101)
                subjectName = "语文"
            }
        }
        // Stored values are read only with a context. Otherwise bookId and gradeId stay -1 and
        // edition and term stay null.
        if (context != null) {
            bookId = AppStore.getBookId(subjectName)
            savedEdition = AppStore.getSavedEdition(subjectName)
            gradeId = AppStore.getGradeId(subjectName)
            savedTerm = AppStore.getSavedTerm(subjectName)
        }
        // Without a stored grade, the app's saved grade is used, or its default grade if none is
        // saved.
        if (gradeId == -1) {
            gradeId = if (AppLike.getInstance().isGradeSaved()) AppLike.getInstance().getSavedGrade() else AppLike.getInstance().getDefaultGrade()
        }
        loadBottomBannerInfo()
        // Pairs with the unregister in stop. EventBus rejects registering the same subscriber
        // twice, so start and stop must alternate.
        EventBus.getDefault().register(this)
        CommonRepository.getInstance().postExposure("H_E_SyncBookListExposure")
    }

    /**
     * Same flow as requestBannerDetail but for the bottom slot. The banners list may be null here,
     * hence the safe call.
     */
    fun loadBottomBannerInfo() {
        (view as SubjectMainFragment).createMainScope().launch {
            val resource = CommonRepository.getInstance().getBannerImages(23, 2)
            if (resource.isSuccess) {
                resource.value?.let {
                    view.showBanner(it.data.banners?.firstOrNull())
                }
            }
            if (resource.exception != null) {
                view.showBanner(null)
            }
        }
    }

    override fun stop() {
        EventBus.getDefault().unregister(this)
    }

    override fun selectCourse(edition: Int, grade: Int, term: Int) {
        // Resetting bookId to -1 makes requestClassList take the filtered branch with the new
        // edition, grade and term.
        this.bookId = -1
        this.savedEdition = edition
        this.gradeId = grade
        this.savedTerm = term
        // Persisted per subject before reloading, so start reads these choices back on the next
        // launch.
        AppStore.setSavedEdition(this.subjectName, this.savedEdition!!)
        AppStore.setGradeId(this.subjectName, this.gradeId)
        AppStore.setSavedTerm(this.subjectName, this.savedTerm!!)
        requestClassList()
    }

    /**
     * Fetches only when nothing is cached. In both paths, rendering waits for a non-empty
     * classList.
     */
    private fun loadCourseStructure() {
        if (courseStructure == null) {
            (view as SubjectMainFragment).createMainScope().launch {
                val resource = SubjectRepository.getInstance().getSubjectSwitchInfo(subjectType)
                if (resource.isSuccess) {
                    resource.value?.let {
                        this@SubjectMainPresenter.courseStructure = it
                        // classList is read when the response arrives, so a list that loaded in
                        // the meantime gets rendered.
                        if (!classList.isNullOrEmpty()) {
                            renderCourseContent()
                        }
                    }
                }
                if (resource.exception != null) {
                    view.showError()
                }
            }
        } else {
            if (!classList.isNullOrEmpty()) {
                renderCourseContent()
            }
        }
    }

    override fun openSubjectClass(clazz: SubjectClassWrapper) {
        // Rows whose clazzId is -1 do nothing when opened.
        if (clazz.clazzId != -1) {
            SubjectClassActivity.start(context, subjectType, bookId, clazz.clazzId, clazz.clazz ?: "", clazz.page ?: "")
            // On the first class opened for this subject, the flag is set, the store refresh runs
            // on an IO scope, and the view is asked to refresh its list. That reload then drops
            // the recommendation marks.
            if (!AppStore.isFlagSet(this.subjectName)) {
                AppStore.setFlagSet(this.subjectName, true)
                (view as SubjectMainFragment).createMainScope().launch {
                    view.createIoScope().launch {
                        AppStore.refreshAfterClassOpen(this@SubjectMainPresenter.subjectName)
                    }
                    view.refreshClassList()
                }
            }
        }
    }

    private fun renderToolbarTitle() {
        view.setToolbarTitle(bookInfo?.title.toString())
    }

    private fun renderCourseContent() {
        renderToolbarTitle()
        var cover = ""
        var version = ""
        bookInfo?.let {
            cover = it.cover ?: ""
            // Term 1 maps to 上 and any other value to 下. For example, with term 2 and edition "E",
            // version becomes the formatted grade followed by 下·E.
            val term = if (it.term == 1) "上" else "下"
            version = "${GradeFormatter.format(it.grade)}${term}·${it.edition}"
        }
        view.showSubjectInfo(cover, bookInfo?.edition ?: "", version)
        // Callers reach this only after checking that classList is non-empty.
        view.showSubjectClasses(classList!!)
        view.showContent()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginNotify(notify: LoginNotify) {
        requestClassList()
    }

}
