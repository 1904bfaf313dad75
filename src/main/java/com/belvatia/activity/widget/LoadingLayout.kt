/*
 * Inflates one state view into the frame and switches its progress bar, image, text and retry
 * button through showState. showContent only hides that view, leaving the frame's other children
 * as the content.
 */
package com.belvatia.activity.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.belvatia.xxb.english.R

/**
 * A frame over the screen's content that shows one of the states loading, empty, error or no
 * network (the last two with a retry button), or steps aside for the content.
 */
class LoadingLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val stateView: View = LayoutInflater.from(context).inflate(R.layout.layout_loading_layout, this, false)
    private val progress = stateView.findViewById<ProgressBar>(R.id.loading_progress)!!
    private val image = stateView.findViewById<ImageView>(R.id.loading_image)!!
    private val text = stateView.findViewById<TextView>(R.id.loading_text)!!
    private val retry = stateView.findViewById<Button>(R.id.loading_retry)!!

    /**
     * The loading text and the empty state's text and image can be replaced through the setters; a
     * new empty text or image shows at the next showEmpty.
     */
    private var message = "加载中..."
    private var emptyText = "暂无内容"
    private var emptyImage = R.mipmap.ic_loading_empty

    init {
        addView(stateView)
    }

    fun setMessage(message: String) {
        this.message = message
        // Updates the shown text only while the progress bar is visible; otherwise the message is
        // kept for the next showLoading.
        if (progress.visibility == View.VISIBLE) text.text = message
    }

    fun setEmptyText(text: String) {
        emptyText = text
    }

    fun setEmptyImage(resId: Int) {
        emptyImage = resId
    }

    /**
     * A null listener removes the retry action.
     */
    fun setOnRetryClickListener(listener: View.OnClickListener?) {
        retry.setOnClickListener(listener)
    }

    fun showContent() {
        stateView.visibility = View.GONE
    }

    /**
     * Image resource 0 hides the image, so the loading state shows only the spinner and the
     * message.
     */
    fun showLoading() = showState(true, 0, message, false)

    fun showEmpty() = showState(false, emptyImage, emptyText, false)

    fun showError() = showState(false, R.mipmap.ic_loading_error, "加载失败，请重试", true)

    fun showNetworkUnavailable() = showState(false, R.mipmap.ic_loading_no_network, "网络不可用，请检查网络设置", true)

    private fun showState(loading: Boolean, imageRes: Int, msg: String, canRetry: Boolean) {
        progress.visibility = if (loading) View.VISIBLE else View.GONE
        image.visibility = if (imageRes != 0) View.VISIBLE else View.GONE
        if (imageRes != 0) image.setImageResource(imageRes)
        text.text = msg
        retry.visibility = if (canRetry) View.VISIBLE else View.GONE
        stateView.visibility = View.VISIBLE
        // The state view is added in init, before any children from XML, so it is raised here to
        // draw above the content.
        stateView.bringToFront()
    }
}
