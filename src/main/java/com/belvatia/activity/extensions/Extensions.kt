/*
 * Glue between views, ViewModels and coroutines. It offers scope helpers tied to a view's
 * lifecycle, a binding that turns a ViewModel's LoadingState LiveData into the BaseView show and
 * hide calls, and a click listener that drops repeated clicks. The several scope names all end in
 * viewScope or Main, and the click alias uses setSafeClickListener.
 */
package com.belvatia.activity.extensions

import android.os.SystemClock
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.belvatia.activity.Main
import com.belvatia.activity.ui.base.BaseView
import com.belvatia.activity.ui.base.BaseViewModel
import com.belvatia.activity.ui.base.LoadingState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

fun LifecycleOwner.createMainScope(): CoroutineScope = Main()

/** A main scope cancelled with the view when the view is a LifecycleOwner, otherwise an unbound one. */
fun viewScope(view: BaseView): CoroutineScope = (view as? LifecycleOwner)?.Main() ?: MainScope()

fun BaseView.createScope(): CoroutineScope = viewScope(this)

/**
 * This is a getter, so each read calls viewScope again rather than returning a stored scope.
 */
val BaseView.mainScope: CoroutineScope
    get() = viewScope(this)

/** Shows the loading states the ViewModel posts on this screen. */
fun <V> V.bindViewModel(loadingState: LiveData<LoadingState>) where V : LifecycleOwner, V : BaseView {
    // The screen is the observer's owner, so updates stop once it is destroyed.
    loadingState.observe(this, Observer { state ->
        when (state) {
            LoadingState.LOADING -> showLoading()
            LoadingState.LOADING_DONE -> hideLoading()
            LoadingState.CONTENT_LOADING -> showContentLoading()
            LoadingState.CONTENT -> showContent()
            LoadingState.EMPTY -> showEmpty()
            LoadingState.ERROR -> showError()
            LoadingState.NETWORK_UNAVAILABLE -> showNetworkUnavailable()
            null -> Unit
        }
    })
}

fun <V> V.bindViewModel(viewModel: BaseViewModel) where V : LifecycleOwner, V : BaseView = bindViewModel(viewModel.loadingState)

private const val SAFE_CLICK_INTERVAL = 500L

/** A click listener that ignores a second click within half a second. */
fun View.setSafeClickListener(action: (View) -> Unit) {
    var lastClick = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        // Ignored clicks do not move lastClick. Clicks at 1000, 1300 and 1500 ms run the action at
        // 1000 and 1500 only.
        if (lastClick == 0L || now - lastClick >= SAFE_CLICK_INTERVAL) {
            lastClick = now
            action(it)
        }
    }
}

fun View.addOnClickListener(action: (View) -> Unit) = setSafeClickListener(action)
