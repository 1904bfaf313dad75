/*
 * Shows a round cover image that fades and grows in when a story, section or lesson is loaded, and
 * spins while playback runs, driven entirely by EventBus events delivered on the main thread.
 * Subscription starts in onViewCreated and ends in onDestroyView, which also cancels both
 * animators. The rotation and fade animators are built lazily through nullable backing fields, so
 * they exist only once the cover view is there. pausedPlayTime carries the rotation angle across
 * stops on API levels without Animator.pause(), and each load resets it so a new item starts
 * unrotated.
 */
package com.belvatia.activity.ui.story.play.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.os.Build
import android.os.Bundle
import android.view.View
import com.belvatia.activity.data.model.tools.ListenTextDetailBean
import com.belvatia.activity.data.model.tools.NewListenerDetailBean
import com.belvatia.activity.data.model.tools.StoryDetailBean
import com.belvatia.activity.eventbus.events.PlayStateEvent
import com.belvatia.activity.image.XXBImageLoader
import com.belvatia.activity.ui.base.BaseFragment
import com.belvatia.activity.ui.story.play.base.LocalSentenceListener
import com.belvatia.activity.utils.AnimatorUtils
import com.belvatia.activity.utils.DensityUtils
import com.belvatia.xxb.english.R
import kotlinx.android.synthetic.main.fragment_story_play_cover.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.math.min

class StoryPlayCoverFragment :BaseFragment(){

    override fun provideLayout(): Int = R.layout.fragment_story_play_cover

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // size the round cover to fit the container once it has been laid out
        parentCl?.post {
            parentCl?.run {
                if (width > 0){
                    // Side is the smaller of width and (height minus 78dp), minus 110dp; e.g.
                    // 1000x900 px at density 3 gives min(1000, 900-234) - 330 = 336 px, and a
                    // non-positive result leaves the layout size untouched.
                    val size = (min(width, height - DensityUtils.dpToPx(78f))- DensityUtils.dpToPx(110f))
                    if (size > 0) {
                        cover.layoutParams.width = size
                        cover.layoutParams.height = size
                        // The corner radius is set to the full side length.
                        cover.cornerRadius = size.toFloat()
                    }
                }
            }
        }
        // A tap is passed to the host activity only if it implements LocalSentenceListener;
        // otherwise it does nothing.
        cover.setOnClickListener {
            (activity as? LocalSentenceListener)?.onReset()
        }

        // Must be paired with the unregister in onDestroyView, because EventBus throws when the
        // same subscriber registers twice.
        EventBus.getDefault().register(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPlayStateChanged(event: PlayStateEvent){
        // On KitKat and later the animator is paused and resumed in place; below that its play
        // time is saved and it is cancelled, then restored before restarting. An event matching
        // the current state changes nothing.
        if (event.isPlaying){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (rotateAnimator.isPaused){
                    rotateAnimator.resume()
                }else if(!rotateAnimator.isRunning){
                    rotateAnimator.currentPlayTime = pausedPlayTime
                    rotateAnimator.start()
                }
            }else{
                rotateAnimator.currentPlayTime = pausedPlayTime
                rotateAnimator.start()
            }
        }else{
            if (rotateAnimator.isRunning) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (!rotateAnimator.isPaused) {
                        rotateAnimator.pause()
                    }
                } else {
                    pausedPlayTime = rotateAnimator.currentPlayTime
                    rotateAnimator.cancel()
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStoryLoaded(story: StoryDetailBean.Detail){
        // Cleared so the first play of the new item starts the rotation from its beginning.
        pausedPlayTime = 0L
        // Restarting replays the fade from 0; the update listener gives alpha and scale the same
        // value, so at 0.5 the cover is half transparent and half size.
        alphaAnimator.start()
        XXBImageLoader.instance().load(context, story.cover,cover,R.mipmap.ic_base_player_cover_holder)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStoryLoaded(section: ListenTextDetailBean.Data){
        pausedPlayTime = 0L
        alphaAnimator.start()
        XXBImageLoader.instance().load(context, section.cover,cover,R.mipmap.ic_base_player_cover_holder)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onListenTextDetailLoaded(data: NewListenerDetailBean.Lesson){
        pausedPlayTime = 0L
        alphaAnimator.start()
        XXBImageLoader.instance().load(context, "",cover,R.mipmap.ic_base_player_cover_holder)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        // Only the rotation cache is cleared, because that animator is created for the cover view
        // that existed at the time. The fade animator's listeners read cover each time they fire.
        AnimatorUtils.cancel(cachedAlphaAnimator)
        AnimatorUtils.cancel(cachedRotateAnimator)
        cachedRotateAnimator = null
    }

    /**
     * The fixed message is set first, so a null text leaves it showing and a non-null text
     * replaces it.
     */
    fun updateTitle(visibility: Int, text: String?){
        title.visibility = visibility
        title?.text = "老师正在加紧录入文本中～"
        text?.let {
            title?.text = it
        }
    }

    private var cachedRotateAnimator: ObjectAnimator? = null

    /**
     * Created on first use, because it needs the cover view, then reused until that view is
     * destroyed.
     */
    private val rotateAnimator: ObjectAnimator
    get() {
        if (cachedRotateAnimator == null) {
            // 10 * 1000L passes 10,000 ms to AnimatorUtils.rotate.
            cachedRotateAnimator = AnimatorUtils.rotate(cover, 10 * 1000L)
        }
        return cachedRotateAnimator!!
    }

    private var cachedAlphaAnimator: ValueAnimator? = null

    private val alphaAnimator: ValueAnimator
    get() {
        if (cachedAlphaAnimator == null) {
            // Runs from 0 to 1 over 1000 ms.
            cachedAlphaAnimator = ValueAnimator.ofFloat(0f,1f)
            cachedAlphaAnimator?.duration = 1000L
            cachedAlphaAnimator?.addUpdateListener { animator ->
                val ratio = animator.animatedValue as Float
                cover.alpha = ratio
                cover.scaleX = ratio
                cover.scaleY = ratio
            }
            cachedAlphaAnimator?.addListener(object : AnimatorListenerAdapter(){
                override fun onAnimationStart(animation: Animator) {
                    // Shows the cover as the fade begins, so it appears at alpha 0 and grows from
                    // there.
                    cover.visibility = View.VISIBLE
                }
            })
        }
        return cachedAlphaAnimator!!
    }

    // play position kept for API levels without Animator.pause()
    private var pausedPlayTime = 0L

}
