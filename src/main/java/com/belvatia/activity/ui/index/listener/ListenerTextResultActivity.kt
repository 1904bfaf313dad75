/*
 * Shows a result screen after the user finishes listening to texts. start packs the section, the
 * elapsed seconds, subject, fromType, contentId and article count into an Intent, and onCreate
 * reads them back before setupViews fills the views. setupViews wires the buttons, formats the
 * elapsed time, shows three stars and schedules a slide-up of the bottom bar. The scheduled
 * runnable is kept in a field so onDestroy can remove it if the screen closes during the delay.
 */
package com.belvatia.activity.ui.index.listener

import android.annotation.SuppressLint
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.gyf.immersionbar.ImmersionBar
import com.belvatia.activity.R
import com.belvatia.activity.data.model.tools.ListenTextListBean
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.activity.ui.index.listener.play.ListenTextDetailActivity
import com.belvatia.activity.widget.NewResultStarLayout
import kotlinx.android.synthetic.main.activity_listener_text_result.*

class ListenerTextResultActivity : BaseActivity() {

    private var section: ListenTextListBean.Unit.Section? = null
    // Elapsed time in seconds, which setupViews splits into minutes and seconds.
    private var timer: Long = 0
    private var bottomSlideRunnable: Runnable? = null
    private var subject = 1
    private var contentId = -1
    private var countArticle = 1
    // Only the value 5 makes the again button reopen ListenTextDetailActivity; any other value
    // just closes this screen.
    private var fromType = -1

    companion object {

        /**
         * With a null context nothing is started. contentId defaults to -1, the same default
         * onCreate uses when reading it back.
         */
        fun start(context: Context?,
                   section: ListenTextListBean.Unit.Section?,
                   timer: Long,
                   subject: Int,
                   fromType: Int,
                   contentId: Int = -1,
                   countArticle:Int) {
            context?.let {
                val intent = Intent(context, ListenerTextResultActivity::class.java)
                intent.putExtra("data", section)
                intent.putExtra("timer", timer)
                intent.putExtra("contentId", contentId)
                intent.putExtra("subject", subject)
                intent.putExtra("fromType", fromType)
                intent.putExtra("countArticle", countArticle)
                it.startActivity(intent)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setupViews() {
        // Every button ends in finish(), so this screen leaves the back stack; with fromType 5 the
        // detail screen is started first.
        findViewById<TextView>(R.id.again)?.setOnClickListener {
            // opened from the listening page: go back into it again
            if (fromType == 5) {
                ListenTextDetailActivity.start(this, section, subject, fromType, contentId)
            }
            finish()
        }
        findViewById<TextView>(R.id.complete)?.setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.close)?.setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.characters_result_report)?.text = StringBuilder()
                .append("听完${countArticle}篇完整的课文，你真棒！")
                .toString()
        // For example, timer 125 gives min 2 and second 5, padded to "02:05". Minutes above 99
        // keep all their digits, so 6000 gives "100:00".
        val min = timer / 60
        val second = timer % 60
        val minStr = if (min <= 9) "0$min" else "$min"
        val secondStr = if (second <= 9) "0$second" else "$second"
        val totalTimeStr = "$minStr:$secondStr"
        findViewById<TextView>(R.id.characters_result_timer_tv)?.text = "（共用时 $totalTimeStr）"
        // The star count is fixed at three, whatever the timer or article count.
        findViewById<NewResultStarLayout>(R.id.starResultLl)?.showStars(3)
        // The inner post runs after layout, so the bar's height is already measured. The bar is
        // shifted down by its own height, or by 0 if the height is null, then animates back to 0
        // after a 300 ms start delay, becoming visible as the animation starts.
        bottomSlideRunnable = Runnable {
            findViewById<LinearLayout>(R.id.bottomLl)?.post({
                bottomLl?.translationY = bottomLl?.height?.toFloat() ?: 0.0f
                findViewById<LinearLayout>(R.id.bottomLl).animate()
                        .translationY(0.0f)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationStart(animator: Animator) {
                                bottomLl.visibility = View.VISIBLE
                            }
                        })
                        .setInterpolator(LinearInterpolator())
                        .setStartDelay(300)
                        .start()
            })
        }
        // The slide therefore begins about 200 ms, plus one posted frame, plus 300 ms after setup.
        bottomLl?.postDelayed(bottomSlideRunnable, 200)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "听课文结果页"
        ImmersionBar.with(this).init()
        ImmersionBar.setTitleBar(this, clTop)
        // These keys and defaults must match the extras written in start.
        section = intent?.getParcelableExtra("data")
        timer = intent?.getLongExtra("timer", 0) ?: 0
        contentId = intent?.getIntExtra("contentId", -1) ?: -1
        subject = intent.getIntExtra("subject", subject)
        countArticle = intent.getIntExtra("countArticle", countArticle)
        fromType = intent.getIntExtra("fromType", -1)


        setupViews()
    }

    override fun provideLayout(): Int = com.belvatia.xxb.english.R.layout.activity_listener_text_result

    override fun baseMode(): Boolean = false

    override fun enableLightStatusBar(): Boolean = false

    override fun enableToolbar(): Boolean = false

    override fun onDestroy() {
        super.onDestroy()
        // This removes only the pending outer runnable; once it has run, the block it posted and
        // the animation are not cancelled here.
        bottomLl?.removeCallbacks(bottomSlideRunnable)
    }
}
