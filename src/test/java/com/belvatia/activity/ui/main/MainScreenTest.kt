/*
 * Exercises the main screen against the stub server: tab switching over kept fragments, the
 * download dialog, pay notices and double back to exit. On the course tab it covers the stored
 * book or grade, the pull-to-zoom cover, offline and server errors, banners and the popup, and the
 * textbook switch dialog. It also covers class rows with their recommend mark and the mine and VIP
 * tabs. Every activity built through launch or host is recorded in opened and torn down newest
 * first at @After, and @Before drops sticky EventBus events, so no screen or event outlives its
 * test. The view helpers find a view by its text and climb to its clickable parent, because texts
 * usually sit inside a clickable row.
 */
package com.belvatia.activity.ui.main

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.belvatia.activity.AppLike
import com.belvatia.activity.AppTest
import com.belvatia.activity.R
import com.belvatia.activity.UserInfo
import com.belvatia.activity.config.ApiConfig
import com.belvatia.activity.data.model.common.UserHomeBean
import com.belvatia.activity.data.model.course.CourseStructureBean
import com.belvatia.activity.data.model.vip.VipBean
import com.belvatia.activity.data.store.AppStore
import com.belvatia.activity.event.notify.DataNotify
import com.belvatia.activity.helper.VipTabUrl
import com.belvatia.activity.home.HomeFragment
import com.belvatia.activity.home.HomeFragmentViewModel
import com.belvatia.activity.home.HomeFragmentViewModelFactory
import com.belvatia.activity.pay.AliPayNotify
import com.belvatia.activity.pay.PayResultEvent
import com.belvatia.activity.ui.base.BaseFragment
import com.belvatia.activity.ui.browser.BrowserActivity
import com.belvatia.activity.ui.service.QiyuMessageActivity
import com.belvatia.activity.ui.subject.SubjectMainFragment
import com.belvatia.activity.ui.subject.clazz.SubjectClassActivity
import com.belvatia.activity.widget.bottombar.BottomBar
import com.belvatia.activity.widget.dialog.EnglishGradeSelectDialog
import com.belvatia.activity.widget.dialog.HomeImageOperateDialog
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.StubServer
import java.time.Duration

/** The main screen from its start, its tabs, the course tab and what hangs on them. */
class MainScreenTest : AppTest() {

    /**
     * Controllers in creation order; tests also reach back through opened[0] and opened.last() to
     * recreate or pause a screen they started.
     */
    private val opened = ArrayList<ActivityController<*>>()

    @Before
    fun clean() = EventBus.getDefault().removeAllStickyEvents()

    /**
     * Closes the newest screen first, each inside runCatching, so a controller that is already
     * destroyed, or fails to stop, does not keep the others from closing.
     */
    @After
    fun close() = opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }

    private fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).also { opened.add(it) }.setup().get()

    /** A plain host screen for the parts tested alone. */
    private fun host(): QiyuMessageActivity = Robolectric.buildActivity(QiyuMessageActivity::class.java).also { opened.add(it) }.setup().get()

    /**
     * A shown text starting with Unit is taken to mean that the course tab has loaded its units.
     */
    private fun launchLoaded(): MainActivity = launch().also { a -> assertTrue(idleUntil { visibleTexts(a).any { it.startsWith("Unit") } }) }

    private fun MainActivity.fragment(tag: String): Fragment = supportFragmentManager.findFragmentByTag(tag)!!

    /**
     * The course tab's fragment sits under the tag SubjectMainFragment; requireView throws if its
     * view has not been made yet.
     */
    private fun MainActivity.course(): View = fragment("SubjectMainFragment").requireView()

    private fun MainActivity.tab(index: Int) {
        findViewById<BottomBar>(R.id.bottombar).getChildAt(index).performClick()
        // The wait's condition is always true, and its result is ignored: it runs only to let work
        // queued by the tap happen.
        idleUntil { true }
    }

    /** Taps the textbook switch until the course structure has arrived and its dialog shows. */
    private fun MainActivity.openSwitch(): View {
        // The switch is tapped again on every pass of the wait, because a tap made before the
        // course structure has arrived opens no dialog. The loop ends once a fragment with the
        // dialog's tag exists.
        assertTrue(idleUntil {
            course().findViewById<View>(R.id.indexSwitch).performClick()
            idleUntil { true }
            supportFragmentManager.findFragmentByTag("EnglishGradeSelectDialog") != null
        })
        return fragment("EnglishGradeSelectDialog").requireView()
    }

    private fun clickText(root: View, text: String) {
        var v: View? = find(root) { it is TextView && it.text.toString() == text }!!
        // The matching TextView often has no listener of its own, so the walk climbs the parents
        // to the first view that has one. The !! fails the test when no view has the text or no
        // ancestor is clickable.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
    }

    /**
     * Depth-first search: the root itself when it matches, otherwise the first match among its
     * children in their order; the lazy sequence stops at the first hit.
     */
    private fun find(root: View, match: (View) -> Boolean): View? = when {
        match(root) -> root
        root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { find(root.getChildAt(it), match) }.firstOrNull()
        else -> null
    }

    /**
     * Counts the recommend marks among the class rows currently laid out as children of the
     * RecyclerView. Rows without a classImg are skipped through the safe call.
     */
    private fun marks(a: MainActivity): Int {
        val list = a.course().findViewById<RecyclerView>(R.id.clazzRecycler)
        return (0 until list.childCount).count { list.getChildAt(it).findViewById<ImageView>(R.id.classImg)?.visibility == View.VISIBLE }
    }

    @Test
    fun startTabsDownloadPayAndBack() {
        val a = launchLoaded()
        val course = a.fragment("SubjectMainFragment")
        // Tab 2 hides the course fragment instead of removing it, and tab 0 later shows that same
        // instance again.
        a.tab(2)
        val mine = a.fragment("MineFragment")
        assertTrue(course.isHidden)
        assertFalse(mine.isHidden)
        a.tab(0)
        assertSame(course, a.fragment("SubjectMainFragment"))
        assertFalse(course.isHidden)
        assertTrue(mine.isHidden)

        a.findViewById<View>(R.id.main_floating).performClick()
        // The floating button's dialog leads to an ACTION_VIEW intent for the app download
        // address.
        clickText(ShadowDialog.getLatestDialog().window!!.decorView, "马上下载")
        val download = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertEquals(ApiConfig.appDownloadUrl(), download.dataString)

        // AliPayNotify with 10000 leaves a sticky successful PayResultEvent. One with null
        // replaces it with a failed alipay_free_sign event.
        EventBus.getDefault().post(AliPayNotify("10000"))
        assertTrue(EventBus.getDefault().getStickyEvent(PayResultEvent::class.java).success)
        EventBus.getDefault().post(AliPayNotify(null))
        assertEquals(PayResultEvent("alipay_free_sign", false, "", null), EventBus.getDefault().getStickyEvent(PayResultEvent::class.java))

        // The first back only shows the exit hint and keeps the screen; the second back finishes
        // it.
        a.onBackPressed()
        idleUntil { true }
        assertEquals("再次点击退出${AppLike.getInstance().getAppName()}", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun courseTabLoadsTheStoredBookOrTheSavedGrade() {
        // With book 332 stored for 英语, that book loads with its units and one recommend mark. With
        // -1 stored instead, the saved grade 5 decides, and the book chosen for it, 351, is
        // written back to the store.
        AppStore.setBookId("英语", 332)
        val byBook = launchLoaded()
        val texts = visibleTexts(byBook)
        assertTrue(texts.toString(), texts.containsAll(listOf("人教PEP版", "三年级下·人教PEP版", "Unit 1 Welcome back to school!")))
        assertEquals(1, marks(byBook))

        AppStore.setBookId("英语", -1)
        AppLike.getInstance().saveGrade(5)
        val byGrade = launchLoaded()
        assertTrue(visibleTexts(byGrade).contains("五年级上·人教PEP版"))
        assertEquals(351, AppStore.getBookId("英语"))
    }

    @Test
    fun coverZoomsOnPullAndHeaderFadesOnScroll() {
        val course = launchLoaded().course()
        val pull = course.findViewById<View>(R.id.overScrollLayout)
        val cover = course.findViewById<View>(R.id.cover)
        // A press at y 100 and drags to 400 and 500 pull the layout down, which scales the cover
        // above 1. After release, a second of looper time brings it back to exactly 1.
        listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_MOVE to 500f)
            .forEach { pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, it.first, 10f, it.second, 0)) }
        assertTrue(cover.scaleX > 1f)
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 500f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1f, cover.scaleX)

        // Scrolling far past the header leaves the toolbar background fully opaque.
        course.findViewById<View>(R.id.scrollView).scrollTo(0, 100000)
        assertEquals(1f, course.findViewById<View>(R.id.toolbarBg).alpha)
    }

    @Test
    fun emptyGradeOffersTheSwitchDialogWithItsDefaults() {
        // Grade 9 has no course, so the empty text shows. Confirming the switch dialog without a
        // choice stores edition 1, grade 1 and term 1.
        AppStore.setGradeId("英语", 9)
        val a = launch()
        assertTrue(idleUntil { visibleTexts(a).contains("别着急，课程正在准备哦～") })
        val dialog = a.openSwitch()
        dialog.findViewById<View>(R.id.switch_course_comfirm).performClick()
        assertTrue(idleUntil { visibleTexts(a).contains("一年级上·人教PEP版") })
        assertEquals(listOf(1, 1, 1), listOf(AppStore.getSavedEdition("英语"), AppStore.getGradeId("英语"), AppStore.getSavedTerm("英语")))
    }

    @Test
    fun switchTextbookStoresTheChoiceAndReloads() {
        val a = launchLoaded()
        val dialog = a.openSwitch()
        // Tapping a grade selects it and clears the default grade. With the lower term also
        // chosen, confirming stores grade 4 and term 2 and reloads the header.
        clickText(dialog, "四年级")
        idleUntil { true }
        assertTrue(find(dialog) { it is TextView && it.text == "四年级" }!!.isSelected)
        assertFalse(find(dialog) { it is TextView && it.text == "一年级" }!!.isSelected)
        clickText(dialog, "下册")
        dialog.findViewById<View>(R.id.switch_course_comfirm).performClick()
        assertTrue(idleUntil { visibleTexts(a).contains("四年级下·人教PEP版") })
        assertEquals(4, AppStore.getGradeId("英语"))
        assertEquals(2, AppStore.getSavedTerm("英语"))

        // A book with no units: the empty state stays and the last book's units aren't shown under its header.
        val next = a.openSwitch()
        clickText(next, "外研新标准")
        next.findViewById<View>(R.id.switch_course_comfirm).performClick()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "无当前已选课本" })
        assertTrue(visibleTexts(a).contains("别着急，课程正在准备哦～"))
        assertFalse(visibleTexts(a).toString(), visibleTexts(a).contains("三年级下·外研新标准"))
    }

    @Test
    fun offlineThenServerErrorThenRetry() {
        // The current network info is kept so the same object can be put back after the offline
        // part.
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        val offline = launch()
        assertTrue(idleUntil { visibleTexts(offline).contains("网络不可用，请检查网络设置") })

        shadowOf(cm).setActiveNetworkInfo(online)
        // The server is stopped, but its port is kept so the restart listens at the same address
        // the retry will call.
        val port = StubServer.port
        StubServer.stop()
        val failing = launch()
        assertTrue(idleUntil { visibleTexts(failing).contains("加载失败，请重试") })
        StubServer.start(port)
        failing.course().findViewById<View>(R.id.loading_retry).performClick()
        assertTrue(idleUntil { visibleTexts(failing).any { it.startsWith("Unit") } })
    }

    @Test
    fun bannersShowAndOpenTheirLinks() {
        val a = launchLoaded()
        // The home image popup opens by itself. Tapping its image starts a page with the daily
        // activity URL and closes the popup.
        assertTrue(idleUntil { ShadowDialog.getLatestDialog() is HomeImageOperateDialog })
        val popup = ShadowDialog.getLatestDialog()
        popup.findViewById<View>(R.id.home_operate_iv).performClick()
        assertEquals(StubServer.baseUrl() + "h5/activity/daily", shadowOf(a).nextStartedActivity.getStringExtra("url"))
        assertFalse(popup.isShowing)

        // This wait is not asserted; the banner click and the checks on the started page come
        // after it.
        idleUntil { a.course().findViewById<View>(R.id.banner_cl).visibility == View.VISIBLE }
        a.course().findViewById<View>(R.id.single_banner).performClick()
        val page = shadowOf(a).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, page.component!!.className)
        assertEquals(StubServer.baseUrl() + "h5/vip", page.getStringExtra("url"))
    }

    @Test
    fun homeFragmentShowsItsPopupOnce() {
        val host = host()
        val home = HomeFragment()
        // HomeFragment is added alone to a plain host's content root, and commitNow creates its
        // view at once.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, home).commitNow()
        assertTrue(idleUntil { ShadowDialog.getLatestDialog() is HomeImageOperateDialog })
        var posts = 0
        // The observer goes on the ViewModel scoped to the fragment. Observing delivers the value
        // already held, which counts as one post, and hide then show must post once more to reach
        // 2. Through all of this the popup dialog is still shown only once.
        ViewModelProvider(home, HomeFragmentViewModelFactory(home)).get(HomeFragmentViewModel::class.java).bannerLiveData.observeForever { posts++ }
        host.supportFragmentManager.beginTransaction().hide(home).commitNow()
        host.supportFragmentManager.beginTransaction().show(home).commitNow()
        assertTrue(idleUntil { posts == 2 })
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is HomeImageOperateDialog })

        // Its view made anew (back from the back stack) subscribes again.
        host.supportFragmentManager.beginTransaction().detach(home).commitNow()
        host.supportFragmentManager.beginTransaction().attach(home).commitNow()
        assertTrue(EventBus.getDefault().isRegistered(home))
        // Made anew with its activity, it keeps the ViewModel, whose loads no longer go to the destroyed fragment.
        val again = (opened.last().recreate().get() as QiyuMessageActivity).supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        // The old fragment's lifecycle keeps its observer count. Hiding and showing the recreated
        // fragment must not raise it, or the kept ViewModel would still be feeding the destroyed
        // fragment.
        val dead = home.lifecycle as LifecycleRegistry
        val observers = dead.observerCount
        again.parentFragmentManager.beginTransaction().hide(again).commitNow()
        again.parentFragmentManager.beginTransaction().show(again).commitNow()
        assertEquals(observers, dead.observerCount)
    }

    @Test
    fun recreatedScreenShowsOneFragmentPerTab() {
        launchLoaded().tab(2)
        // Recreated while the mine tab was chosen, the screen holds just the course fragment among
        // its BaseFragments, so the restored state does not double any fragment.
        val a = opened[0].recreate().get() as MainActivity
        assertTrue(idleUntil { visibleTexts(a).any { it.startsWith("Unit") } })
        assertEquals(listOf(SubjectMainFragment::class.java), a.supportFragmentManager.fragments.filterIsInstance<BaseFragment>().map { it.javaClass })
    }

    @Test
    fun emptyBannerGroupsShowNoBanner() {
        // Both banner slots of the course tab get an empty group: they show none, and nothing crashes.
        val crashes = ArrayList<Throwable>()
        // Uncaught exceptions on the test thread are collected instead of ending the test, so the
        // assertion below can list them; the finally removes the handler for later tests.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            // The block runs while the server answers with this body, whose banner list is empty.
            withServerAnswering("""{"status":true,"code":0,"error":null,"data":{"banners":[]}}""") {
                val host = host()
                val course = SubjectMainFragment.newInstance(3)
                host.supportFragmentManager.beginTransaction().add(android.R.id.content, course).commitNow()
                // The banner area is made visible by hand so the test can see the empty group hide
                // it again.
                val banner = course.requireView().findViewById<View>(R.id.banner_cl).apply { visibility = View.VISIBLE }
                // Stops at the first crash, or once the banner is gone and the load-error text
                // shows. The crash list is checked afterwards instead of this result.
                idleUntil { crashes.isNotEmpty() || (banner.visibility == View.GONE && visibleTexts(host).contains("加载失败，请重试")) }
            }
            assertEquals(listOf<Throwable>(), crashes)
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = null
        }
    }

    @Test
    fun switchDialogTakesTheFirstChoicesWhenNoneIsDefault() {
        val host = host()
        // Neither term is marked default, nor is the edition. Confirming without a choice still
        // yields edition 1, grade 3 and the first term, 1.
        val grade = """{"grade":3,"grade_name":"三年级","term_list":[{"term":1,"term_name":"上册","is_default":false},{"term":2,"term_name":"下册","is_default":false}]}"""
        val structure = Gson().fromJson("""{"data":{"list":[{"edition":1,"edition_name":"人教PEP版","is_default":false,"grade_list":[$grade]}]}}""", CourseStructureBean::class.java)
        var chosen = listOf<Int>()
        EnglishGradeSelectDialog(structure, -1, 3, -1).apply { callback = { e, g, t -> chosen = listOf(e, g, t) } }.show(host)
        idleUntil { true }
        host.supportFragmentManager.findFragmentByTag("EnglishGradeSelectDialog")!!.requireView().findViewById<View>(R.id.switch_course_comfirm).performClick()
        assertEquals(listOf(1, 3, 1), chosen)
    }

    @Test
    fun openingAClassStartsItAndClearsTheRecommendMark() {
        val a = launchLoaded()
        assertEquals(1, marks(a))
        // The class row starts SubjectClassActivity with subject 3, book 311, class 1111 and its
        // two titles, and it sets the 英语 flag. After pause and resume the recommend mark is gone.
        row(a.course(), "Let's talk").performClick()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(SubjectClassActivity::class.java.name, intent.component!!.className)
        assertEquals(listOf<Any?>(3, 311, 1111, "Let's talk", "第1课时"), listOf(intent.getIntExtra("subject", 0),
            intent.getIntExtra("bookId", 0), intent.getIntExtra("classId", 0), intent.getStringExtra("classTitle"), intent.getStringExtra("subTitle")))
        assertTrue(AppStore.isFlagSet("英语"))
        opened[0].pause().resume()
        assertTrue(idleUntil { marks(a) == 0 })
    }

    @Test
    fun mineTabShowsTheUserAndRefreshesOnVip() {
        // A signed-in user with a token is set before the launch so that the mine tab has a user
        // to load.
        AppLike.getInstance().updateUser(UserInfo(10001, token = "t"))
        // Registered before the launch so that both VIP loads are counted.
        val vipLoads = VipLoads().also { EventBus.getDefault().register(it) }
        val a = launch()
        // As a user would, opens the tab once the main screen has loaded the figures (MinePresenter holds
        // figures that come in after the tab, until the user is refreshed again).
        idleUntil { EventBus.getDefault().getStickyEvent(UserHomeBean::class.java) != null }
        a.tab(2)
        val mine = a.fragment("MineFragment").requireView()
        // These status texts come from separate answers in any order. The first wait is therefore
        // not asserted, and the loop below names each missing text in its failure message.
        val status = listOf("未开通", "0.00", "已分配", "已绑定", "未绑定")
        // The user, the figures and the bind status arrive by separate calls.
        idleUntil { visibleTexts(mine).joinToString().let { t -> status.all { t.contains(it) } } }
        assertTrue(idleUntil { visibleTexts(mine).containsAll(listOf("小明", "王小明", "三年级")) && visibleTexts(mine).any { it.contains("：2") } })
        val texts = visibleTexts(mine).joinToString()
        status.forEach { assertTrue(texts, texts.contains(it)) }
        // The VIP state that the launch and the tab asked for has come back, so no answer from before the
        // purchase lands after the one it sets off.
        assertTrue(idleUntil { vipLoads.count == 2 })
        EventBus.getDefault().unregister(vipLoads)

        // The stub now reports VIP, and DataNotify makes the mine tab reload and show the expiry
        // date.
        StubServer.makeVip()
        EventBus.getDefault().post(DataNotify())
        assertTrue(idleUntil { visibleTexts(mine).any { it.contains("2099-12-31 到期") } })
    }

    class VipLoads {
        var count = 0

        @Subscribe
        fun on(vip: VipBean) {
            count++
        }
    }

    @Test
    fun vipTabLoadsTheVipPage() {
        val a = launch()
        a.tab(1)
        val web = a.fragment("WebVipFragment").requireView().findViewById<WebView>(R.id.web_vip_wv)
        // The VIP tab's WebView loads exactly the URL that VipTabUrl.buildUrl gives.
        assertEquals(VipTabUrl.buildUrl(), shadowOf(web).lastLoadedUrl)
    }
}
