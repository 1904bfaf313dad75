/*
 * Creates the view, optionally wrapped in a LoadingLayout, and turns resume and hidden changes
 * into visibility callbacks. The status calls go through loadingLayout, which a subclass may point
 * at its own frame. The dialog and status frame follow the view's lifetime, while disposables last
 * until the fragment itself is destroyed.
 */
package com.belvatia.activity.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.belvatia.activity.showToast
import com.belvatia.activity.widget.LoadingLayout
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Inflates provideLayout() (inside a LoadingLayout with enableMultiStatus()). onSupportVisible()
 * runs each time the fragment comes into view (resumed and not hidden); onVisible() each time
 * after the first.
 */
abstract class BaseFragment : Fragment(), BaseView {

    private var statusLayout: LoadingLayout? = null
    private var loadingDialog: LoadingDialog? = null
    private val disposables = CompositeDisposable()
    /**
     * Set on the first visible dispatch; it separates onSupportVisible from onVisible.
     */
    private var shownBefore = false

    /** The status frame the states go to; a fragment with its own LoadingLayout returns that one. */
    open val loadingLayout: LoadingLayout?
        get() = statusLayout

    /**
     * The setter applies the listener to the frame that exists now; onViewCreated applies it again
     * to a frame made later.
     */
    var retryClickListener: View.OnClickListener? = null
        set(value) {
            field = value
            loadingLayout?.setOnRetryClickListener(value)
        }

    abstract fun provideLayout(): Int

    open fun enableMultiStatus(): Boolean = false

    open fun onSupportVisible() {}

    open fun onVisible() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val content = inflater.inflate(provideLayout(), container, false)
        // Without multi status the content is the whole view and statusLayout stays null.
        if (!enableMultiStatus()) return content
        return LoadingLayout(inflater.context).apply {
            addView(content, 0)
            statusLayout = this
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        retryClickListener?.let { loadingLayout?.setOnRetryClickListener(it) }
    }

    override fun onResume() {
        super.onResume()
        // Example: the first resume calls onSupportVisible only; a later hide then show, or pause
        // then resume, calls onSupportVisible and then onVisible.
        if (!isHidden) dispatchVisible()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && isResumed) dispatchVisible()
    }

    private fun dispatchVisible() {
        onSupportVisible()
        if (shownBefore) onVisible()
        shownBefore = true
    }

    override fun onDestroyView() {
        hideLoading()
        // Dropped with the view, so state calls before a new view exists do nothing.
        statusLayout = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    override fun toast(msg: String) {
        showToast(context, msg)
    }

    /**
     * BaseView's finish closes the host activity; with none attached nothing happens.
     */
    override fun finish() {
        activity?.finish()
    }

    override fun showLoading() = showLoading(true)

    override fun showLoading(cancelable: Boolean) {
        // Without an activity no dialog is shown.
        val ctx = activity ?: return
        if (loadingDialog?.isShowing != true) {
            loadingDialog = LoadingDialog(ctx, cancelable).apply { show() }
        }
    }

    override fun hideLoading() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    override fun showContent() {
        loadingLayout?.showContent()
    }

    override fun showContentLoading() {
        loadingLayout?.showLoading()
    }

    override fun showEmpty() {
        loadingLayout?.showEmpty()
    }

    override fun showError() {
        loadingLayout?.showError()
    }

    override fun showNetworkUnavailable() {
        loadingLayout?.showNetworkUnavailable()
    }

    override fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }
}
