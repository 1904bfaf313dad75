/*
 * Hosts a chapter detail screen whose content list is filled by a SubjectClassPresenter that
 * receives this activity as its SyncClassVideoView. The presenter is started in onCreate, resumed
 * in onResume and stopped in onDestroy, and it pushes data back through showClassList and
 * refreshItem. Scrolling the list fades in the toolbar background and shadow and switches the
 * status bar and back icon between light and dark. Taps on rows and on videos send guests to
 * one-step login; row taps also check VIP rights before any content is loaded.
 */
package com.belvatia.activity.ui.subject.clazz

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.ImmersionBar
import com.belvatia.activity.AppLike
import com.belvatia.activity.data.model.tools.SubjectClassContentBean
import com.belvatia.activity.data.model.tools.SubjectClassContentWrapper
import com.belvatia.activity.web.VipUrlBuilder
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.activity.ui.browser.BrowserActivity
import com.belvatia.activity.ui.login.onestep.ShanyanLoginHelper
import com.belvatia.activity.utils.AnimatorUtils
import com.belvatia.activity.utils.DensityUtils
import com.belvatia.activity.utils.ScreenHelper
import com.belvatia.activity.widget.dialog.ConfirmDialog
import com.belvatia.xxb.english.R
import kotlinx.android.synthetic.main.activity_subject_class.*

class SubjectClassActivity : BaseActivity(), SyncClassVideoView {

    private var adapter: SubjectClassAdapter? = null
    private var toolbarAnimator: ValueAnimator? = null
    private var presenter: SyncClassVideoPresenter? = null
    // Records the status bar style applied last, so ImmersionBar is re-initialised only when the
    // style flips, not on every scroll event.
    private var darkStatusBar = false
    private var networkAnimator: ValueAnimator? = null
    private var statusBarAnimator: ValueAnimator? = null

    companion object {
        fun start(context: Context?,
                   subject: Int,
                   bookId: Int,
                   classId: Int,
                   classTitle: String,
                   subTitle: String) {
            // A null context is ignored without error, so callers need no check of their own.
            if (context == null) return
            val intent = Intent(context, SubjectClassActivity::class.java)
            intent.putExtra("subject", subject)
            intent.putExtra("bookId", bookId)
            intent.putExtra("classId", classId)
            intent.putExtra("classTitle", classTitle)
            intent.putExtra("subTitle", subTitle)
            context.startActivity(intent)
        }
    }

    override fun provideLayout(): Int = R.layout.activity_subject_class

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "同步教辅章节详情页"
        ImmersionBar.with(this).init()
        val statusBarHeight = ImmersionBar.getStatusBarHeight(this)
        val isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        // Moves the toolbar background, shadow, back button and scroll layout down by the status
        // bar height, because ImmersionBar lets the content draw beneath the status bar.
        if (isKitKat) {
            toolbarBg.layoutParams.height = statusBarHeight + DensityUtils.dp2px(44f)
            (shadow.layoutParams as FrameLayout.LayoutParams).setMargins(0,statusBarHeight + DensityUtils.dp2px(44f),0,0)
            (subjectBack.layoutParams as FrameLayout.LayoutParams).setMargins(0,statusBarHeight,0,0)
            (overScrollLayout.layoutParams as FrameLayout.LayoutParams).setMargins(0,statusBarHeight,0,0)
        }

        setRetryClickListener(View.OnClickListener { presenter?.refresh() })

        subjectBack.setOnClickListener { onClickBack() }

        // Hides the network error layout before refreshing, so it does not stay over the list
        // while new data loads.
        sb_retry.setOnClickListener {
            networkLayout.visibility = View.GONE
            presenter?.refresh()
        }

        contentRecycler.layoutManager = LinearLayoutManager(this)
        contentRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Adds up dy across scroll events to track the total offset from the top.
            private var scrolled = 0
            private val threshold = DensityUtils.dp2px(195f)

            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)
                scrolled += dy

                // 滚动距离换算成标题栏背景透明度，最大为1
                val value = (Math.abs(scrolled) * 1f / threshold).let {
                    if (it > 1) 1f else it
                }

                // For example, with a threshold of 600px, scrolling 300px gives an alpha of 0.5,
                // and at 600px or more the alpha stays at 1.
                toolbarBg.alpha = value
                shadow.alpha = value
                // Below half opacity the white back icon and light status bar text show over the
                // cover; from 0.5 up the dark versions are used.
                if (value < 0.5f) {
                    setStatusBarLight()
                } else {
                    setStatusBarDark()
                }
                // Moves the cover up by exactly the scrolled distance, so it scrolls in step with
                // the list.
                cover.translationY = -scrolled.toFloat()
            }
        })

        val list = ArrayList<SubjectClassContentWrapper>()
        val videoClickListener = object : SubjectClassAdapter.VideoClickListener {
            override fun onVideoClick(ready: Boolean, videoDetail: SubjectClassContentBean.Content) {
                // Guests get a spinner and the login flow without this screen closing; onResume
                // hides the spinner again when they return.
                if (AppLike.account().isGuest()) {
                    showLoading()
                    ShanyanLoginHelper.instance.login(needFinish = false)
                } else {
                    presenter?.onContentSelected(ready, videoDetail)
                }
            }
        }
        adapter = SubjectClassAdapter(list, videoClickListener).apply {
            // Passes the stored video index to the adapter before any data arrives.
            onVideoIndexChanged(ScreenHelper.getVideoIndex())
        }
        adapter?.setOnItemClickListener { _, _, position ->
            val wrapper = adapter?.getItem(position)
            if (wrapper != null) {
                if (AppLike.account().isGuest()) {
                    showLoading()
                    ShanyanLoginHelper.instance.login(needFinish = false)
                } else {
                    // Non-VIP users are stopped for VIP-only content, except for type 35, which
                    // goes to the presenter.
                    if (wrapper.content?.vipOnly == true && AppLike.account().isVip().not()
                            && wrapper.content?.type != 35
                    ) {
                        // A missing content or type becomes -1, which gets the generic unlock
                        // text.
                        showVipDialog(wrapper.content?.type ?: -1)
                    } else {
                        presenter?.loadContent(wrapper)
                    }
                }
            }
        }
        contentRecycler.adapter = adapter
        // The presenter is created after the adapter is set, so data delivered from start() has an
        // adapter to fill.
        presenter = SubjectClassPresenter(this, this).also { it.start() }
        setCoverImage()

    }

    override fun enableToolbar(): Boolean = false

    override fun enableLightStatusBar(): Boolean = false

    override fun enableMultiStatus(): Boolean = true

    override fun onDestroy() {
        super.onDestroy()
        presenter?.stop()
        toolbarAnimator?.cancel()
        AnimatorUtils.cancel(statusBarAnimator)
        AnimatorUtils.cancel(networkAnimator)
    }

    override fun onResume() {
        super.onResume()
        presenter?.resume()
        hideLoading()
    }

    private fun showVipDialog(videoType: Int) {
        // Skips the dialog once the activity is finishing or destroyed, since its window can no
        // longer show one.
        if (isFinishing || isDestroyed) return
        var text = "开通学宝VIP\n解锁内容"
        // Types 12 and 35 get their own messages; any other type keeps the generic text.
        if (videoType == 12) {
            text = "开通学宝VIP\n解锁全部听课文内容"
        } else if (videoType == 35) {
            text = "开通学宝VIP\n解锁全部试卷"
        }
        val dialog = ConfirmDialog(this)
        dialog.setTitle("学习提醒")
        dialog.setMessage(text)
        dialog.setNegativeButton("再考虑一下", null)
        dialog.setPositiveButton(
            "开通VIP",
            View.OnClickListener { BrowserActivity.start(this, VipUrlBuilder.build(), null) })
        dialog.show()
    }

    override fun showClassList(contents: List<SubjectClassContentWrapper>) {
        adapter?.replaceData(contents)
    }

    override fun refreshItem(position: Int) {
        // Posts to the UI thread so the presenter may call this from any thread; only the row at
        // that position is redrawn.
        runOnUiThread {
            contentRecycler.adapter?.notifyItemChanged(position)
        }
    }

    private fun setCoverImage() {
        cover?.setBackgroundResource(R.mipmap.subject_main_eng_ic)
        cover?.visibility = View.VISIBLE
    }

    private fun setStatusBarDark() {
        if (darkStatusBar.not()) {
            subjectBack.setImageResource(R.mipmap.ic_toolbar_back_black)
            ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).init()
            darkStatusBar = true
        }
    }

    private fun setStatusBarLight() {
        if (darkStatusBar) {
            subjectBack.setImageResource(R.mipmap.ic_toolbar_back_white)
            ImmersionBar.with(this).statusBarDarkFont(false).init()
            darkStatusBar = false
        }
    }
}
