/*
 * Hosts three bottom-bar tabs (a subject page, a web VIP page and a profile page), creating each
 * fragment lazily and caching it so that switching tabs only hides and shows. onCreate drops
 * restored fragments, builds the bar, selects tab 0, marks the app state active and registers for
 * EventBus events, which onDestroy unregisters. A MainViewModel loads user and grade data at start
 * and runs more logic on each resume. Login and pay events arrive here, and Alipay results are
 * re-posted as sticky PayResultEvents. Leaving the screen takes two back presses within two
 * seconds.
 */
package com.belvatia.activity.ui.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import com.gyf.immersionbar.ImmersionBar
import com.belvatia.activity.AppLike
import com.belvatia.activity.R
import com.belvatia.activity.analytics.Analytics
import com.belvatia.activity.downloader.Downloader
import com.belvatia.activity.event.notify.DataNotify
import com.belvatia.activity.event.notify.LoginNotify
import com.belvatia.activity.extensions.bindViewModel
import com.belvatia.activity.eye.EyeProtectionHelper
import com.belvatia.activity.helper.VipTabUrl
import com.belvatia.activity.http.repository.UserRepository
import com.belvatia.activity.pay.AliPayNotify
import com.belvatia.activity.pay.PayResultEvent
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.activity.ui.base.BaseFragment
import com.belvatia.activity.ui.main.listener.MainCallback
import com.belvatia.activity.ui.main.mine.MineFragment
import com.belvatia.activity.ui.main.web.WebVipFragment
import com.belvatia.activity.ui.subject.SubjectMainFragment
import com.belvatia.activity.utils.GradeFormatter
import com.belvatia.activity.utils.Tracker
import com.belvatia.activity.widget.bottombar.BottomBar
import com.belvatia.activity.widget.bottombar.BottomTabItem
import com.belvatia.activity.widget.dialog.ConfirmDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class MainActivity : BaseActivity(), MainCallback {

    companion object Launcher {
        fun start(context: Context?) {
            // A null context makes start a no-op; otherwise it sends a plain intent with no extras
            // or flags.
            context ?: return
            context.startActivity(Intent(context, MainActivity::class.java))
        }
    }

    /**
     * Cached tab fragments, filled by the first createFragment call for each tab and reused
     * afterwards, so a hidden tab keeps its state.
     */
    private var subjectFragment: BaseFragment? = null
    private var vipFragment: BaseFragment? = null
    private var mineFragment: BaseFragment? = null

    private lateinit var viewModel: MainViewModel

    override fun enableToolbar(): Boolean {
        return false
    }

    override fun provideLayout(): Int {
        return R.layout.activity_main
    }

    override fun enableLightStatusBar(): Boolean {
        return false
    }

    /**
     * Time of the last back press that only showed the exit hint; 0 means there has been none yet.
     */
    private var lastBackPressTime = 0L

    /**
     * Returns the cached fragment for the tab or builds and caches it; indexes outside 0..2 yield
     * null, which switchFragment treats as nothing to show or hide.
     */
    private fun createFragment(index: Int): BaseFragment? {
        return when (index) {
            0 -> subjectFragment ?: SubjectMainFragment.newInstance(
                3
            ).apply { subjectFragment = this }
            1 -> vipFragment ?: WebVipFragment.newInstance(VipTabUrl.buildUrl())
                .apply { vipFragment = this }
            2 -> mineFragment ?: MineFragment().apply {
                mineFragment = this
            }
            else -> null
        }
    }

    override fun onBackPressed() {
        val currentTime = System.currentTimeMillis()
        // A second press within 2 seconds exits
        if (lastBackPressTime == 0L || currentTime - lastBackPressTime > 2000) {
            Analytics.track(
                "a_event_main_page_back",
                JSONObject().apply { put("type", "点击返回键") })
            toast("再次点击退出${AppLike.instance.state().appName()}")
            // Example: presses at 10000 ms and 11500 ms exit, since the 1500 ms gap is not over
            // 2000. Presses at 10000 ms and 12500 ms only show the hint again, and the later one
            // becomes the new reference time.
            lastBackPressTime = currentTime
        } else {
            Analytics.track(
                "a_event_main_page_double_back",
                JSONObject().apply { put("type", "点击返回键") })
            // Eye-protection state is reset only on the press that actually leaves the screen.
            EyeProtectionHelper.instance.reset(applicationContext)
            super.onBackPressed()
        }
    }

    private fun initViewModel(savedInstanceState: Bundle?) {
        // The factory receives this activity, and bindViewModel attaches the loading state before
        // the user-detail and grade requests are fired.
        viewModel = ViewModelProvider(this, MainViewModelFactory(this)).get(MainViewModel::class.java)
        bindViewModel(viewModel.loadingState)
        viewModel.refreshUserDetail()
        viewModel.getChooseGradeInfo()
    }

    fun showLearningPlanGuideMask(view: View) {
    }

    fun showLearningPunchViewGuideMask(view: View) {

    }

    fun showLearningFreeCourseGuideMask(view: View) {
    }

    override fun onRefreshStarted() {
        // The bottom bar is hidden while a refresh runs, and onRefreshFinished makes it visible
        // again.
        findViewById<BottomBar>(R.id.bottombar)?.visibility = View.GONE
    }

    override fun onRefreshFinished() {
        findViewById<BottomBar>(R.id.bottombar)?.visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The tabs add fresh fragments below, so those restored with the activity are dropped
        // rather than shown beside them.
        savedInstanceState?.let {
            supportFragmentManager.beginTransaction().apply {
                supportFragmentManager.fragments.filterIsInstance<BaseFragment>().forEach { remove(it) }
            }.commitNowAllowingStateLoss()
        }
        val immersionBar = ImmersionBar.with(this)
        // Dark status-bar text, with 0.2 alpha used by ImmersionBar where the text colour cannot
        // be changed.
        immersionBar.statusBarDarkFont(true, 0.2f)
        immersionBar.init()
        initViewModel(savedInstanceState)
        GradeFormatter.init()
        // The item order here must match the indexes 0, 1 and 2 that createFragment maps to
        // fragments.
        findViewById<BottomBar>(R.id.bottombar).setResource(
            BottomTabItem(
                R.drawable.ic_main_tab_english,
                R.string.main_tab_english,
                R.color.main_bottom_tab_text_selector
            ),
            BottomTabItem(
                R.drawable.ic_main_tab_vip,
                R.string.main_tab_vip,
                R.color.main_bottom_tab_vip_text_selector
            ),
            BottomTabItem(
                R.drawable.ic_main_tab_mine,
                R.string.main_tab_mine,
                R.color.main_bottom_tab_text_selector
            )
        )
        findViewById<BottomBar>(R.id.bottombar).setOnTabClickListener(object : BottomBar.OnTabClickListener {
            override fun onTabClick(index: Int, current: Int): Boolean {
                switchFragment(current, index, false)
                return true
            }

        })
        findViewById<BottomBar>(R.id.bottombar).selectTab(0)
        // The dialog can be closed only through its buttons, and only the positive one starts a
        // download.
        findViewById<ImageView>(R.id.main_floating).setOnClickListener {
            val dialog = ConfirmDialog(this@MainActivity)
            dialog.apply {
                setMessage("下载正式版\"学宝\"APP\n学习可以领取奖学金哦～")
                setNegativeButton("放弃机会", null)
                setPositiveButton("马上下载") {
                    Downloader.download(this@MainActivity)
                }
                setCanceledOnTouchOutside(false)
                setCancelable(false)
                show()
            }
        }

        // The active flag is set here and in onNewIntent and cleared in onDestroy, and
        // onLoginSuccess reads it.
        AppLike.instance.state().setActive(true)
        EventBus.getDefault().register(this)

        Tracker.instance.trackPage(MainActivity::class.java)
    }

    override fun onDestroy() {
        super.onDestroy()
        AppLike.instance.state().setActive(false)
        EventBus.getDefault().unregister(this)
    }

    /**
     * Sticky, so a login posted before this activity registered is still delivered when it
     * registers. Type 1 reloads user info; type 2 only reads the active flag.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onLoginSuccess(notify: LoginNotify) {
        when (notify.type)  {
            1-> {
                UserRepository.getInstance().loadUserInfo(this)
                if (AppLike.instance.state().isActive()) {
                }
            }
            2 -> {
                if (AppLike.instance.state().isActive()) {
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPaySuccess(notify: DataNotify) {
        // Any DataNotify makes the view model observe user info again.
        viewModel.observeUserInfo()
    }

    /**
     * A target that is not yet added is first removed in its own transaction, then added to the
     * container under its class name and shown while the current tab is hidden; an already added
     * target is simply shown. Passing true for forgetCurrent skips the same-tab check, and
     * exceptions from the fragment manager are swallowed.
     */
    private fun switchFragment(current: Int, to: Int, forgetCurrent: Boolean) {
        if (!forgetCurrent && current == to) return
        try {
            // The current tab is resolved through createFragment as well, so a tab that was never
            // built would be created here only to be hidden.
            val currentFragment = createFragment(current)
            val toFragment = createFragment(to)
            if (toFragment != null) {
                if (!toFragment.isAdded) {
                    supportFragmentManager.beginTransaction().apply {
                        remove(toFragment)
                    }.commitAllowingStateLoss()
                    supportFragmentManager.beginTransaction().apply {
                        add(R.id.container, toFragment, toFragment::class.java.simpleName).show(toFragment).apply {
                            if (currentFragment != null) {
                                hide(currentFragment)
                            }
                        }
                    }.commitAllowingStateLoss()
                } else {
                    supportFragmentManager.beginTransaction().apply {
                        if (currentFragment != null) {
                            hide(currentFragment)
                        }
                        show(toFragment)
                    }.commitAllowingStateLoss()
                }
            }
        } catch (ex: Exception) {
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Marks the app active again when the existing instance receives a new intent.
        AppLike.instance.state().setActive(true)
    }

    private fun handleAlipayResult(notify: AliPayNotify) {
        val code = notify.resultCode
        // Success only for an exact resultCode of "10000"; a null code gives false and is sent as
        // an empty string.
        val success = TextUtils.equals(code, "10000")
        // Posted sticky, so subscribers that register after this post still receive the latest
        // result.
        EventBus.getDefault().postSticky(
            PayResultEvent(
                "alipay_free_sign",
                success,
                code ?: "",
                null
            )
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPaySuccess(notify: AliPayNotify) {
        handleAlipayResult(notify)
    }

    override fun onResume() {
        super.onResume()
        Analytics.track("a_speed_view_home_page", JSONObject().apply {
            // Falls back to a fixed channel name when the app state reports none.
            put("package_channel", AppLike.instance.state().channel() ?: "xxbspeed-release")
        })
        viewModel.logicWhenResume()
    }
}
