/*
 * BaseActivity and BaseFragment implement it; the status calls act on a LoadingLayout and do
 * nothing on screens without one, and showLoading() with no argument is the cancelable form.
 */
package com.belvatia.activity.ui.base

import io.reactivex.disposables.Disposable

/** What every screen offers its presenter: a toast, closing, and the loading/content/empty/error states. */
interface BaseView {

    fun toast(msg: String)

    fun finish()

    /** A blocking loading dialog over the screen. */
    fun showLoading()

    fun showLoading(cancelable: Boolean)

    fun hideLoading()

    fun showContent()

    /** The loading state of the screen's status frame (the content is not there yet). */
    fun showContentLoading()

    fun showEmpty()

    fun showError()

    fun showNetworkUnavailable()

    /** Disposed when the screen is destroyed. */
    fun addDisposable(disposable: Disposable)
}
