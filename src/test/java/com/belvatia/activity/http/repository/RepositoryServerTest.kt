/*
 * Runs each repository against StubServer through the repositories' own methods and checks both
 * the parsed values and the error codes that come back. Callback-style calls go through rx, which
 * collects the single success value or ApiException while idleUntil drives the looper. Suspend
 * calls that return a Resource go through call, which requires success, or through failCode, which
 * returns the failure code. Several tests post data and then read it back, so the order of calls
 * inside a test matters. Sticky EventBus events are cleared before each test so that waits on them
 * see only fresh events.
 */
package com.belvatia.activity.http.repository

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.belvatia.activity.AppLike
import com.belvatia.activity.AppTest
import com.belvatia.activity.data.model.Resource
import com.belvatia.activity.data.model.common.LoginData
import com.belvatia.activity.data.model.course.NewQuestionListBean
import com.belvatia.activity.data.model.tools.SubjectArithmeticBean
import com.belvatia.activity.data.model.tools.SubjectCateBean
import com.belvatia.activity.data.model.tools.SubjectClassWrapper
import com.belvatia.activity.data.model.tools.SubjectExamResultBean
import com.belvatia.activity.data.model.tools.SubjectExerciseBean
import com.belvatia.activity.data.model.vip.VipBean
import com.belvatia.activity.http.exception.ApiException
import io.reactivex.functions.Consumer
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import server.StubServer

/** Every repository of the app against the server stand-in, through the repositories' own calls. */
class RepositoryServerTest : AppTest() {

    /**
     * A lifecycle owner held at RESUMED, so repository calls tied to it are delivered and not
     * dropped for an inactive owner.
     */
    private val owner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override fun getLifecycle(): Lifecycle = registry
    }

    /**
     * Clears sticky events left by an earlier test, so checks such as the VipBean wait cannot pass
     * on an old event.
     */
    @Before
    fun clean() = EventBus.getDefault().removeAllStickyEvents()

    /** Starts an Rx repository call and runs the looper until it answers: the value or the ApiException. */
    private fun rx(start: ((Any?) -> Unit, (ApiException) -> Unit) -> Unit): Any? {
        // The callbacks run on the looper, so answer stays null until idleUntil has processed the
        // response.
        var answer: Any? = null
        // A success with a null value is stored as Unit so the wait can still end. This is why a
        // postSubjectLog that calls ok(null) is compared with Unit.
        start({ answer = it ?: Unit }, { answer = it })
        assertTrue("no answer", idleUntil { answer != null })
        return answer
    }

    /**
     * Blocks on the suspend call. A failed Resource fails the test with its code and message, for
     * example "10004 ..." as the assertion text.
     */
    private fun <T> call(block: suspend () -> Resource<T>): T {
        val resource = runBlocking { block() }
        assertTrue(resource.exception?.let { "${it.code} ${it.msg}" }, resource.isSuccess)
        return resource.value!!
    }

    /**
     * A successful Resource has no exception, so the !! makes the test fail when a call that
     * should be refused succeeds.
     */
    private fun failCode(block: suspend () -> Resource<*>) = runBlocking { block() }.exception!!.code

    /**
     * Reduces a book to one string, "bookId grade firstSectionId". For example, "331 3 3111" is
     * book 331, grade 3, first section 3111, so one assertEquals checks all three.
     */
    private val book: (SubjectCateBean.Data) -> List<SubjectClassWrapper> =
        { listOf(SubjectClassWrapper("${it.bookInfo.bookId} ${it.bookInfo.grade} ${it.units!!.first().sections.first().id}")) }

    /**
     * Reads that string back from the first wrapper the repository passed to its success callback.
     */
    private fun classRow(answer: Any?) = ((answer as List<*>).first() as SubjectClassWrapper).unit

    @Test
    fun classListsByBookAndByGradeFilter() {
        val repo = SubjectRepository.getInstance()
        // Both the direct book lookup and the filtered lookup go through the same book mapper.
        assertEquals("331 3 3111", classRow(rx { ok, err -> repo.loadSubjectClasses(owner, 3, 331, book, ok, err) }))
        assertEquals("352 5 5211", classRow(rx { ok, err -> repo.loadFilteredSubjectClasses(owner, 3, 5, 2, 1, book, ok, err) }))
        // A book the server does not know arrives through the error callback as ApiException code
        // 10008.
        val error = rx { ok, err -> repo.loadSubjectClasses(owner, 3, 999, book, ok, err) } as ApiException
        assertEquals(10008, error.code)
        // The switch info for subject 3 lists its editions, each with a grade list that runs in
        // order.
        val structure = call { repo.getSubjectSwitchInfo(3) }.data.list!!.first()
        assertEquals("人教PEP版", structure.edition_name)
        assertEquals(listOf("一年级", "二年级", "三年级", "四年级", "五年级", "六年级"), structure.gradeList!!.map { it.gradeName })
    }

    @Test
    fun postedLogsChangeScoresResultsAndVideoTimes() {
        val repo = SubjectRepository.getInstance()
        // Fetches the class contents again on every call, so it reflects scores and counters after
        // each post.
        fun content(id: Int) = call { repo.getSubjectClassContents(3111) }.data!!.single { it.id == id }
        assertEquals(16, call { repo.getSubjectClassContents(3111) }.data!!.size)
        // A content with no posted log reports a score of -1.
        assertEquals(-1, content(311106).score)
        assertEquals(10004, failCode { repo.getSubjectClassContents(9999) })

        // The Consumer argument is left empty because only the success and error callbacks are
        // checked.
        val exam = rx { ok, err -> repo.loadExamQuestions(owner, 311107, Consumer {}, ok, err) } as NewQuestionListBean
        assertEquals(listOf(7001, 7002, 7003, 7004), exam.data.questions.map { it.qid })
        // The mapper keeps only the status, so a refusal arrives as an error without the server's code.
        assertTrue(rx { ok, err -> repo.loadExamQuestions(owner, 311106, Consumer {}, ok, err) } is ApiException)
        val logs = """[{"qid":7001,"id":7001,"user_answer":"Hello, I'm Sarah.","score":25,"status":1},{"qid":7002,"id":7002,"user_answer":"x","score":0,"status":0}]"""
        // Gson encodes logs as a JSON string, so the "log" field carries the log array as text
        // inside the posted array.
        val posted = """[{"content_id":311107,"score":25,"log":${com.google.gson.Gson().toJson(logs)},"type":7}]"""
        // postSubjectLog's success callback carries no value, so ok(null) is used and rx turns it
        // into Unit.
        assertEquals(Unit, rx { ok, err -> ResultRepository.getInstance().postSubjectLog(owner, 311107, 7, posted, { ok(null) }, err) })
        assertEquals(25, content(311107).score)
        val result = rx { ok, err -> repo.loadExamResult(owner, 311107, ok, err) } as SubjectExamResultBean.Data
        // The two posted log entries have status 1 and status 0, which gives rightCount 1 out of
        // totalCount 2. The first entry's user_answer is read back unchanged.
        assertEquals(listOf(25, 1, 2, "Hello, I'm Sarah."), listOf(result.score, result.rightCount, result.totalCount, result.logs!![0].userAnswer))
        assertEquals(25, call { repo.getLiveClassExamResult(311107) }.data.score)
        // An empty log array is refused with code 10003.
        val badLog = rx { ok, err -> ResultRepository.getInstance().postSubjectLog(owner, 311107, 7, "[]", { ok(null) }, err) } as ApiException
        assertEquals(10003, badLog.code)

        // The videoTimes counter of content 311108 goes from 0 to 1 after one postVideoUseTimes
        // call.
        assertEquals(0, content(311108).videoTimes)
        call { repo.postVideoUseTimes(3, 9001) }
        assertEquals(1, content(311108).videoTimes)

        var videos: List<SubjectExerciseBean.ExplainVideo>? = null
        // The callback delivers questions and explain videos separately. The videos are kept in a
        // local, and only the questions end the wait.
        val questions = rx { ok, err -> repo.loadExerciseQuestions(owner, 311106, 0, { q, v -> videos = v; ok(q) }, err) } as List<*>
        assertEquals(4, questions.size)
        assertTrue(videos!!.isNotEmpty())
        // Content 311107, the exam content above, is refused as an exercise with code 10004.
        assertEquals(10004, (rx { ok, err -> repo.loadExerciseQuestions(owner, 311107, 0, { q, _ -> ok(q) }, err) } as ApiException).code)
    }

    @Test
    fun listeningListenTextsAndArithmetic() {
        val listening = ListeningRepository.instance
        // Section 501 yields three questions.
        assertEquals(3, (rx { ok, err -> listening.loadSectionQuestions(owner, 501, ok, err) } as List<*>).size)
        val byContent = rx { ok, err -> listening.loadSubjectQuestions(owner, 311104, ok, err) } as List<*>
        assertEquals(4, (byContent.first() as NewQuestionListBean.Question).questionType)
        // Content 311101 has no listening questions, so the server answers 10004.
        assertEquals(10004, (rx { ok, err -> listening.loadSubjectQuestions(owner, 311101, ok, err) } as ApiException).code)

        val texts = ListenTextRepository.getInstanceDelegate()
        val text = call { texts.getListenTextDetailObservable(501) }
        assertEquals("Hello!", text.dataTitle)
        assertNull(text.data!!.skip)
        // reportListenProgress returns nothing, so the detail is polled until skip reads 5.
        texts.reportListenProgress(501, 5)
        assertTrue(idleUntil { call { texts.getListenTextDetail(501) }.data!!.skip == 5 })
        // With -1 as the second argument, the detail for 311113 still names 311213 as its next
        // lesson.
        val lessons = call { texts.getListenerDetail(311113, -1) }.data
        assertTrue(lessons.totalLesson.isNotEmpty())
        assertEquals(311213, lessons.nextInfo!!.id)

        val arithmetic = ArithmeticRepository.instance
        val sums = rx { ok, err -> arithmetic.fetchSubjectArithmetic(owner, 311102, ok, err) } as SubjectArithmeticBean.Data
        assertEquals("3+4=", sums.questions!!.first().question)
        // Posts a type-2 log with score 90 so that the detail fetched next reports that score.
        rx { ok, err -> ResultRepository.getInstance().postSubjectLog(owner, 311102, 2, """[{"score":90,"log":"[]"}]""", { ok(null) }, err) }
        assertEquals(90, (rx { ok, err -> arithmetic.fetchArithmeticDetail(owner, 311102, ok, err) } as SubjectArithmeticBean.Data).score)
        assertEquals(10004, (rx { ok, err -> arithmetic.fetchSubjectArithmetic(owner, 311103, ok, err) } as ApiException).code)
    }

    @Test
    fun codeLoginUserVipAndEvents() {
        val common = CommonRepository.getInstance()
        assertEquals("暑期英语特训", call { common.fetchBanner(21, 1) }.data.banners.single().title)
        assertEquals(10004, failCode { common.fetchBanner(23, 9) })
        val phone = "13900000002"
        // A malformed phone number is refused with code 10006 before any code is issued.
        assertEquals(10006, (rx { ok, err -> common.requestVerifyCode(owner, "123", null, false, { ok(null) }, err) } as ApiException).code)
        rx { ok, err -> common.requestVerifyCode(owner, phone, null, false, { ok(null) }, err) }
        // StubServer keeps the code it issued for the phone, so the test can submit the exact
        // code.
        val code = StubServer.issuedCode(phone)!!
        val login = LoginRepository.getInstance()
        fun verify(c: String) = rx { ok, err -> login.verifyCode(owner, null, phone, c, false, {}, { d, _, _, _, _, _ -> ok(d) }, err) }
        // Picks a code that always differs from the issued one. If the issued code is "1000" the
        // test sends "1001", otherwise it sends "1000". Either way the server answers 10007.
        assertEquals(10007, (verify(if (code == "1000") "1001" else "1000") as ApiException).code)
        // The first verification of this phone logs in as type "register" and marks the app as
        // logged in.
        assertEquals("register", (verify(code) as LoginData).type)
        assertTrue(AppLike.getInstance().isLogin())

        val user = UserRepository.getInstance()
        // Reads the current sticky VipBean each time it is called.
        val vip = { EventBus.getDefault().getStickyEvent(VipBean::class.java) }
        user.loadUserStatus(owner)
        assertTrue(idleUntil { vip() != null })
        assertEquals(null, vip().vipExpireDays)
        val vipPaper = { call { CourseRepository.getInstance().getExamInfo("311114") }.data.examList.first { it.isVipCourse } }
        // Before makeVip, the VIP paper comes without a url. After makeVip it links a .pdf.
        assertNull(vipPaper().url)
        StubServer.makeVip()
        assertTrue(vipPaper().url!!.endsWith(".pdf"))
        // Removes the old VipBean so the next wait ends only on the status fetched after makeVip,
        // which reports 365 days.
        EventBus.getDefault().removeAllStickyEvents()
        user.loadUserStatus(owner)
        assertTrue(idleUntil { vip() != null })
        assertEquals(365, vip().vipExpireDays)
        user.loadUserInfo(owner)
        assertTrue(idleUntil { AppLike.getUser().isVip() })
        // The two flags from getBindStatus are collected into one list for a single comparison.
        assertEquals(listOf(true, false), rx { ok, err -> user.getBindStatus(owner, { p, w -> ok(listOf(p, w)) }, err) })
        assertTrue(runBlocking { user.updateLockState(false) }.isSuccess)

        // reportEvent returns nothing, so StubServer's event log is polled for the name.
        common.reportEvent("open_home")
        assertTrue(idleUntil { "open_home" in StubServer.events() })
    }

    @Test
    fun examPapersVideosAndCharacters() {
        val course = CourseRepository.getInstance()
        val papers = call { course.getExamInfo("311114") }.data.examList
        assertEquals("三年级", papers.first().grade)
        assertEquals(10004, failCode { course.getExamInfo("311113") })
        val video = call { course.getCourseVideo(9001, 311108) }.data
        // The video URLs are built on StubServer's base URL.
        assertTrue(video.videoInfo.hdUrl!!.startsWith(StubServer.baseUrl()))
        assertEquals(2, video.videoQuestion!!.size)

        val word = WordRepository.getInstance()
        val chars = call { word.getKnowCharactersList(311111) }.data!!
        assertEquals("一", chars.first().word)
        val detail = call { word.getCharacterWordDetail(chars.first().questionUniqueId, chars.first().questionMixId) }.data
        assertTrue(detail.audiosString!!.contains("横"))
        val log = call { word.updateCharactersLog("1", chars.first().questionMixId, chars.first().questionUniqueId, 100, 3) }.data
        // Logging the first character gives masteredCount 1 out of all characters in the list.
        assertEquals(listOf(1, chars.size), listOf(log.masteredCount, log.totalCount))
    }
}
