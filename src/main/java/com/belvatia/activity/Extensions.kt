/*
 * Offers coroutine-scope, async-load, toast, Rx-subscription and md5 helpers both as extensions
 * and as plain functions that take the receiver as an argument. None adds logic beyond passing its
 * arguments on.
 */
package com.belvatia.activity

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.uber.autodispose.ObservableSubscribeProxy
import io.reactivex.Observable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

// The names the tree calls these helpers by; each hands on to its ExtensionsKt.kt counterpart.

fun LifecycleOwner.createMainScope(): CoroutineScope = Main()

/**
 * This and the extension above would both compile to a static createMainScope(LifecycleOwner); the
 * JVM name keeps them apart.
 */
@JvmName("createMainScopeOf")
fun createMainScope(owner: LifecycleOwner): CoroutineScope = owner.Main()

fun LifecycleOwner.createIoScope(): CoroutineScope = Io()

fun LifecycleOwner.createSafeMainScope(): CoroutineScope = safeMain()

fun createDetachedIoScope(owner: Any?): CoroutineScope = owner.createDetachedIoScope()

/**
 * Calls Main() on every read; nothing is stored here.
 */
val LifecycleOwner.mainScope: CoroutineScope
    get() = Main()

fun <T> LifecycleOwner.loadAsync(loader: suspend () -> T): Deferred<T> = load(loader)

fun Context.showToast(msg: String) = toast(msg)

/**
 * Context? and Context erase to the same JVM type, so this needs its own name to avoid clashing
 * with the extension above. A null context shows nothing.
 */
@JvmName("showToastIn")
fun showToast(context: Context?, msg: String) {
    context?.toast(msg)
}

fun <T : Any> Observable<T>.observeOnUIWithLifecycle(owner: LifecycleOwner): ObservableSubscribeProxy<T> = observeOnUI(owner)

fun md5(text: String): String = text.md5()
