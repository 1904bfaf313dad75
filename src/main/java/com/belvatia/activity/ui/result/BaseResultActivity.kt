/*
 * Base screen for result pages: subclasses supply the bottom panel, close handling, the content
 * and a result type, and the base plays the entry animations. onCreate adds the bottom view and,
 * once laid out, pushes it down by its own height. showStars then starts the star animation after
 * 300 ms and slides the panel back up after the same delay. A result type of 1 picks the voice
 * star animation.
 */
package com.belvatia.activity.ui.result

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import com.gyf.immersionbar.ImmersionBar
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.xxb.english.R
import kotlinx.android.synthetic.main.activity_base_result.*

abstract class BaseResultActivity : BaseActivity(), ResultView {

    companion object {}

    override fun baseMode() = false

    override fun enableLightStatusBar() = false

    override fun enableToolbar() = false

    override fun provideLayout(): Int {
        return R.layout.activity_base_result
    }

    // Kept so onDestroy can cancel a star animation that is still pending when the screen closes.
    private var starRunnable: Runnable? = null

    override fun showTitle(title: String) {
        titleTv.text = title
    }

    override fun showStars(stars: Int) {
        starRunnable = Runnable {
            if (getResultType() == 1) {
                starResultLl.startVoiceStarAnimation(stars)
            } else {
                starResultLl.startStarAnimation(stars)
            }

        }
        starResultLl.postDelayed(starRunnable, 300)
        // Posted to the same view as the offset set in onCreate, so when showStars runs later the
        // panel slides up from below, becoming visible only when the animation starts.
        bottomLl.post {
            bottomLl.animate().translationY(0f).setListener(
                object : AnimatorListenerAdapter() {

                    override fun onAnimationStart(animation: Animator) {
                        bottomLl.visibility = View.VISIBLE
                    }
                }
            ).setInterpolator(LinearInterpolator())
                .setStartDelay(300)
                .start()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).run {
            titleBar(clTop)
            init()
        }
        bottomLl.addView(
            createBottomView(bottomLl),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        close.setOnClickListener {
            onCloseClick()
        }
        // Waits for layout so the height is known, e.g. a 200 px panel starts 200 px below its
        // place.
        bottomLl.post {
            bottomLl?.translationY = bottomLl?.height?.toFloat() ?: 0f
        }
        initContent()
    }

    override fun onDestroy() {
        super.onDestroy()
        starResultLl.removeCallbacks(starRunnable)
    }


    // The returned view is added to bottomLl filling it in both directions.
    abstract fun createBottomView(parent: ViewGroup): View

    abstract fun onCloseClick()

    abstract fun initContent()

    abstract fun getResultType(): Int


}
