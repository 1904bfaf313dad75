/*
 * Drives a subject home screen. On view creation it sizes the header and toolbar for the status
 * bar, wires scroll, over-scroll and click listeners, and starts a presenter that pushes subject
 * info, banners, classes and a course structure back through the SubjectView callbacks. Scrolling
 * fades in the toolbar over 158dp and switches between a light look (white icons, light status-bar
 * font) and a dark look (dark icons and font). isDarkMode tracks the current look so each switch
 * runs only once. Pulling past the top enlarges the cover, releasing animates it back to normal
 * size, and onDestroy cancels the animators, stops the presenter and dismisses the banner dialog.
 */
package com.belvatia.activity.ui.subject

import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.DecelerateInterpolator

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager

import com.gyf.immersionbar.ImmersionBar
import com.belvatia.xxb.english.R
import com.belvatia.activity.analytics.Analytics
import com.belvatia.activity.data.model.common.BannerImagesBean
import com.belvatia.activity.data.model.course.CourseStructureBean
import com.belvatia.activity.data.model.tools.SubjectClassWrapper
import com.belvatia.activity.http.repository.CommonRepository
import com.belvatia.activity.image.XXBImageLoader
import com.belvatia.activity.image.base.ImageLoadScaleType
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.activity.ui.base.BaseFragment
import com.belvatia.activity.utils.AnimatorUtils
import com.belvatia.activity.utils.DensityUtils
import com.belvatia.activity.utils.JumpUtils
import com.belvatia.activity.widget.LoadingLayout
import com.belvatia.activity.widget.OverScrollLayout
import com.belvatia.activity.widget.dialog.EnglishGradeSelectDialog
import com.belvatia.activity.widget.dialog.HomeImageOperateDialog
import kotlinx.android.synthetic.main.activity_subject_main_new.*
import kotlinx.android.synthetic.main.activity_subject_main_new.loadingLayout as loadingLayoutView

class SubjectMainFragment : BaseFragment(), SubjectView {

    companion object {
        /**
         * Builds the fragment with the subject id stored under the "subject" key of its arguments
         * bundle.
         */
        fun newInstance(subject: Int): SubjectMainFragment {
            return SubjectMainFragment().apply {
                arguments = bundleOf("subject" to subject)
            }
        }
    }

    /**
     * Created by OverScrollController on release, and cancelled when a new drag starts or the
     * fragment is destroyed.
     */
    private var bounceAnimator: ValueAnimator? = null
    private var alphaAnimator: ValueAnimator? = null
    private var pendingRunnable: Runnable? = null
    private var presenter: SubjectPresenter? = null

    private var bannerDialog: HomeImageOperateDialog? = null

    private var gradeDialog: EnglishGradeSelectDialog? = null

    private var resetAnimator: ValueAnimator? = null

    /**
     * Set true by applyDarkTheme and false by applyLightTheme. Each method returns early when the
     * look is already applied, so repeated scroll callbacks don't reload icons or re-init the
     * status bar. It starts false, so an early applyLightTheme does nothing.
     */
    private var isDarkMode = false

    private val handler = Handler()

    // The member property shadows the synthetic view, so the view is read through its alias.
    override val loadingLayout: LoadingLayout?
        get() = loadingLayoutView

    override fun enableMultiStatus(): Boolean = false

    override fun provideLayout(): Int = R.layout.activity_subject_main_new

    override fun setToolbarTitle(title: String) {

    }

    override fun showContent() {
        super.showContent()
        applyLightTheme()
    }

    override fun showContentLoading() {
        // Scrolling to the top may fire the scroll listener, which applies the light theme.
        // applyDarkTheme runs last, so the loading screen always ends dark.
        scrollView.scrollTo(0, 0)
        super.showContentLoading()
        applyDarkTheme()
    }

    override fun refreshClassList() {
        // Posts the notify to the UI thread whichever thread calls. If the fragment has no
        // activity, nothing happens.
        activity?.runOnUiThread {
            clazzRecycler.adapter?.notifyDataSetChanged()
        }
    }

    private val scrollChangeListener = object : NestedScrollView.OnScrollChangeListener {

        private val threshold = DensityUtils.dpToPx(158f)

        override fun onScrollChange(v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
            // The alpha is |scrollY| / threshold, capped at 1. For example, with a threshold of
            // 474px (158dp at 3x density), scrollY 237 gives 0.5 and scrollY 600 gives 1.
            var alpha = Math.abs(scrollY) * 1f / threshold
            alpha = if (alpha > 1) 1f else alpha
            updateToolbarAlpha(alpha)
            // Moves the cover up by the scroll amount, so it follows the content.
            cover.translationY = -scrollY.toFloat()
        }
    }

    private fun updateToolbarAlpha(alpha: Float) {
        toolbarBg.alpha = alpha
        toolbarShadow.alpha = alpha
        // The title does not fade. It shows only at full alpha and is hidden below that. The
        // inequality checks skip redundant writes.
        if (alpha == 1f && toolbartitle.alpha != 1f) {
            toolbartitle.alpha = alpha
        } else if (alpha < 1f && toolbartitle.alpha != 0f) {
            toolbartitle.alpha = 0f
        }
        // Half opacity is the switch point between the light and dark looks.
        if (alpha < 0.5f) {
            applyLightTheme()
        } else {
            applyDarkTheme()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ImmersionBar.with(this)
                .statusBarDarkFont(true, 0.2f)
                .statusBarColor(R.color.white)
                .init()

        // Grows the toolbar background, the header and the back button's top margin by the status
        // bar height, so they sit below the bar. For example, a 72px bar at 3x density makes
        // toolbarBg 132 + 72 = 204px.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val statusHeight = ImmersionBar.getStatusBarHeight(this)
            toolbarBg.layoutParams.height = DensityUtils.dpToPx(44f) + statusHeight

            headCl.layoutParams.height = DensityUtils.dpToPx(210f) + statusHeight

            val backParams = indexBack.layoutParams as ConstraintLayout.LayoutParams
            backParams.setMargins(backParams.leftMargin, backParams.topMargin + statusHeight, backParams.rightMargin, backParams.bottomMargin)
        }

        loadingLayout?.setEmptyImage(R.mipmap.course_ic_course_list_empty)
        loadingLayout?.setEmptyText("\u522b\u7740\u6025\uff0c\u8bfe\u7a0b\u6b63\u5728\u51c6\u5907\u54e6\uff5e")
        // A retry from the loading layout asks the presenter for the class list again.
        retryClickListener = View.OnClickListener {
            presenter?.requestClassList()
        }
        indexSwitch.setOnClickListener {
            presenter?.requestCourseStructure()
        }
        clazzRecycler.apply {
            // With nested scrolling off, the list scrolls only as part of scrollView. The scroll
            // listener therefore sees all movement.
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(context)
        }
        scrollView.setOnScrollChangeListener(scrollChangeListener)
        overScrollLayout.setScrollListener(overScrollListener)
        // The presenter must exist and be started before the requests below; until then, the
        // presenter?. calls above do nothing.
        presenter = SubjectMainPresenter(context, this).also {
            it.start()
        }
        presenter?.requestClassList()
        presenter?.requestBannerDetail()
    }

    private fun applyLightTheme() {
        if (!isDarkMode) {
            return
        }
        indexBack.setImageResource(R.mipmap.home_w_ic)
        top_right_iv.setImageResource(R.mipmap.home_top_dowm_w_ic)
        indexSwitch.setTextColor(Color.WHITE)
        ImmersionBar.with(this).statusBarDarkFont(false).init()
        isDarkMode = false
    }

    private fun applyDarkTheme() {
        // Returns before touching views when the fragment is detached, because the colour lookup
        // needs a context.
        if (context == null) {
            return
        }
        if (isDarkMode) {
            return
        }
        indexBack.setImageResource(R.mipmap.home_b_ic)
        top_right_iv.setImageResource(R.mipmap.home_top_dowm_b_ic)
        indexSwitch.setTextColor(ContextCompat.getColor(context!!, R.color.colorPrimaryText))
        ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).init()
        isDarkMode = true
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        // Each time the fragment becomes visible, the status bar is set to black, unlike the white
        // set in onViewCreated.
        ImmersionBar.with(this)
                .statusBarDarkFont(true, 0.2f)
                .statusBarColor(R.color.black)
                .init()
        Analytics.trackPage("a_page_english_home")
    }

    override fun onVisible() {
        super.onVisible()
        presenter?.resume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the animators and presenter, then dismisses the dialog. releaseResetAnimator
        // clears listeners before cancelling.
        handler.removeCallbacks(pendingRunnable)
        AnimatorUtils.cancel(bounceAnimator)
        AnimatorUtils.cancel(alphaAnimator)

        presenter?.stop()
        bannerDialog?.dismiss()

        releaseResetAnimator()
    }

    inner class OverScrollController : OverScrollLayout.OverScrollCallback {

        /**
         * This is the header height without the status bar. With 630px (3x density), a drag
         * distance of -315 gives a scale of 1 + 315 * 2 / 630 = 2.
         */
        private val headHeight = DensityUtils.dpToPx(210f)

        var scale: Float = 1f

        // Pulling down past the top enlarges the cover image.
        override fun onOverScroll(distance: Float) {
            // Cancels a running bounce so it doesn't overwrite the scale set by the drag.
            if (bounceAnimator?.isRunning == true) {
                bounceAnimator?.cancel()
            }
            // Only negative distances (pulling down) change the scale. Positive ones leave the
            // cover untouched.
            if (distance < 0) {
                scale = 1 + Math.abs(distance) * 2f / headHeight
                cover.scaleX = scale
                cover.scaleY = scale
            }
        }

        // On release the cover animates back to its normal size.
        override fun onOverScrollReleased(offset: Int) {
            if (bounceAnimator?.isRunning == true) {
                bounceAnimator?.cancel()
            }
            // A scale at or below 1 means the cover was never enlarged, so there is nothing to
            // animate back.
            if (scale <= 1) {
                return
            }
            bounceAnimator = ValueAnimator.ofFloat(scale, 1f).apply {
                duration = 500
                interpolator = DecelerateInterpolator()
            }
            bounceAnimator?.addUpdateListener(CoverScaleUpdateListener())
            bounceAnimator?.start()
        }

        inner class CoverScaleUpdateListener : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                // Writes the value back into scale, so a new drag or release starts from the
                // current size.
                scale = animation.animatedValue as Float
                cover.scaleX = scale
                cover.scaleY = scale
            }
        }
    }

    /**
     * Created at construction, so it exists before onViewCreated registers it.
     */
    private val overScrollListener = OverScrollController()

    override fun showSubjectInfo(coverUrl: String, edition: String, gradeTitle: String) {
        bookCoverCl.setImageByUrl(coverUrl)
        bookEdition.text = edition
        bookGrade.text = gradeTitle
        showCoverImage()
        // The switch button shows the current grade title.
        indexSwitch?.text = gradeTitle
    }

    override fun showBanner(banner: BannerImagesBean.Banner?) {
        // A null banner hides the container. The click handler reuses the banner it captured, and
        // the cast yields null if the activity is not a BaseActivity.
        if (banner == null) {
            banner_cl.visibility = View.GONE
            return
        }
        banner_cl.visibility = View.VISIBLE
        XXBImageLoader.loader.load(context, banner.image.url, single_banner, ImageLoadScaleType.TYPE_FIT_XY)
        single_banner?.setOnClickListener { JumpUtils.jump(activity as? BaseActivity, banner) }
    }

    override fun showBannerDetail(banner: BannerImagesBean.Banner?) {
        // Returns when the banner is null or a dialog is already showing, so only one banner
        // dialog is open at a time. A dismissed dialog is replaced by a new one.
        if ((banner ?: return).let {
                    bannerDialog?.isShowing == true
                }) {
            return
        }
        bannerDialog = HomeImageOperateDialog(activity as BaseActivity).also {
            it.setBanner(banner)
        }
        // Touches outside the dialog don't close it.
        bannerDialog?.setCanceledOnTouchOutside(false)
        bannerDialog?.show()
    }

    override fun showCourseStructure(data: CourseStructureBean, edition: Int, grade: Int, term: Int) {
        // Each call builds a new dialog. The user's edition, grade and term choice goes to
        // presenter.selectCourse.
        gradeDialog = EnglishGradeSelectDialog(data, edition, grade, term).also {
            it.callback = { selectedEdition, selectedGrade, selectedTerm ->
                presenter?.selectCourse(selectedEdition, selectedGrade, selectedTerm)
            }
            it.show(this)
        }
    }

    override fun showSubjectClasses(units: List<SubjectClassWrapper>) {
        // Each call creates a new adapter that replaces the previous one and its click handling.
        val adapter = SubjectMainAdapter(units).apply {
            setOnItemClickListener { _, _, position ->
                getItem(position)?.let {
                    presenter?.openSubjectClass(it)
                    if (it.latestRecord) {
                        CommonRepository.instance.trackEvent("O_E_LearnHereClick")
                    }
                    if (it.isRecommend) {
                        CommonRepository.instance.trackEvent("O_E_WantLearnClick")
                    }
                    // The last two events fire based on the adapter's checks of neighbouring
                    // positions, here the position after the clicked one.
                    if (isLatestPosition(position + 1)) {
                        CommonRepository.instance.trackEvent("O_E_LearnHereNextClick")
                    }
                    if (isNearRecommendPosition(position)) {
                        CommonRepository.instance.trackEvent("O_E_WantLearnMoreClick")
                    }
                }
            }
            // Scrolls the outer scrollView to the y value of what the adapter passes, since the
            // list itself does not scroll.
            callToMove = {
                scrollView.smoothScrollTo(0, it.y.toInt())
            }
        }
        clazzRecycler.adapter = adapter
    }

    private fun releaseResetAnimator() {
        // Removes the listeners before cancelling, so cancel triggers no callbacks. Setting the
        // field to null makes later calls no-ops.
        resetAnimator?.removeAllUpdateListeners()
        resetAnimator?.removeAllListeners()
        resetAnimator?.cancel()
        resetAnimator = null
    }

    private fun showCoverImage() {
        // Always uses the same drawable for the cover and makes it visible.
        cover?.setBackgroundResource(R.mipmap.subject_main_eng_ic)
        cover?.visibility = View.VISIBLE
    }

}
