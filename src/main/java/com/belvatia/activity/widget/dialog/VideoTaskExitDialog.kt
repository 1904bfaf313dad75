/*
 * A two-button dialog with an optional message, configured through chained setters before it is
 * shown. setLeftButton and setRightButton fill lateinit labels that setUiBeforShow reads, so both
 * must be called before show. In the default listener mode, each button logs an analytics event,
 * dismisses the dialog and then forwards to the stored listener. An exposure event is logged each
 * time the UI is prepared.
 */
package com.belvatia.activity.widget.dialog

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.view.View
import com.flyco.dialog.widget.base.BaseDialog
import com.belvatia.activity.http.repository.CommonRepository
import com.belvatia.xxb.english.R
import kotlinx.android.synthetic.main.dialog_video_task.*
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async

class VideoTaskExitDialog(context: Context) : BaseDialog<VideoTaskExitDialog>(context) {

    /**
     * Reading this before setLeftButton or setRightButton has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var left: String
    private lateinit var right: String
    private var leftListener: View.OnClickListener? = null
    private var rightListener: View.OnClickListener? = null
    private var customListeners = false
    private var message: String? = null
    private var job: Deferred<Any>? = null

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels the job started in onCreateView() once the dialog leaves the window.
        job?.cancel()
    }

    override fun onCreateView(): View {
        val view: View
        // A context that is not an Activity makes the safe cast yield null, which is not in the
        // list, so the else branch runs.
        if ((mContext as? Activity)?.requestedOrientation in listOf(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)) {
            widthScale(0.5f)
            view = View.inflate(context, R.layout.dialog_video_task, null)
        } else {
            widthScale(0.5f)
            view = View.inflate(context, R.layout.dialog_video_task, null)
        }
        job = MainScope().async { view }
        return view
    }

    override fun setUiBeforShow() {
        // A null or empty message leaves the text from the layout in place.
        if (!message.isNullOrEmpty()) {
            tv_message.text = message
        }

        tv_left.text = left
        tv_right.text = right

        if (customListeners) {
            tv_left.setOnClickListener(leftListener)
            tv_right.setOnClickListener(rightListener)
        } else {
            tv_left.setOnClickListener {
                CommonRepository.getInstance().logEvent("H_E_SyncExitPopHomeBtnClick")
                dismiss()
                // The dialog is dismissed before the callback runs, and the callback gets a new
                // View rather than the tapped button.
                leftListener?.onClick(View(context))
            }
            tv_right.setOnClickListener {
                CommonRepository.getInstance().logEvent("H_E_SyncExitPopLearnBtnClick")
                dismiss()
                rightListener?.onClick(View(context))
            }
            // Runs on every setUiBeforShow call in default mode, so showing the dialog again logs
            // another exposure.
            CommonRepository.getInstance().logEvent("H_E_SyncExitPopExposure")
        }
    }

    /**
     * Returns this for chaining, and a null listener makes the button only log the event and
     * dismiss.
     */
    fun setLeftButton(left: String, listener: View.OnClickListener?): VideoTaskExitDialog {
        this.left = left
        leftListener = listener
        return this
    }

    fun setRightButton(right: String, listener: View.OnClickListener?): VideoTaskExitDialog {
        this.right = right
        rightListener = listener
        return this
    }

}
