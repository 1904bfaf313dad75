/*
 * Kotlin extension helpers shared across the app: a styled toast, coroutine scopes tied to a
 * LifecycleOwner, RxJava scheduler and response-checking chains, and small utilities for MD5 hex,
 * random ranges, phone-number checks and ViewPager selection callbacks. Each lifecycle scope gets
 * a fresh SupervisorJob that is registered through CoroutinesLifecycleListener. load builds its
 * Deferred on Io(), and then awaits it on a main-thread scope. observeOnUI chains IO subscription,
 * main-thread delivery, filterResponse and AutoDispose until ON_DESTROY. filterResponse turns
 * failed responses into ApiException errors and stamps successful Result-wrapped beans with the
 * server time taken from the Date header.
 */
package com.belvatia.activity

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.text.Editable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager.widget.ViewPager
import com.coder.zzq.smartshow.toast.ClassicToast
import com.belvatia.activity.data.model.BaseBean
import com.belvatia.activity.http.coroutines.CoroutinesLifecycleListener
import com.belvatia.activity.http.exception.ApiException
import com.belvatia.xxb.english.R
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.ObservableSubscribeProxy
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.joda.time.DateTimeZone
import retrofit2.adapter.rxjava2.Result

/** UI Toast
 */
fun Context.toast(content: String) {
    // Styling is set on the config and applied before show, so the message appears with this
    // background, white text and 16sp size.
    val config = ClassicToast.config()
    config.backgroundColor(Color.parseColor("#BB2B333A"))
    config.textColorRes(R.color.white)
    config.textSizeSp(16f)
    config.apply()
    config.show(content)
}


/**
 * 给 LifecycleOwner 的扩展
 */
/**
 * 注意了，这里封装的是做了 Lifecycle 检测的 CoroutineScope
 */
fun LifecycleOwner.Main(): CoroutineScope {
    // With a SupervisorJob, one failing child does not cancel its siblings. The job is handed to
    // the lifecycle listener along with the scope.
    val job = SupervisorJob()
    lifecycle.addObserver(CoroutinesLifecycleListener(job))
    return CoroutineScope(Dispatchers.Main + job)
}

/**
 * 主线程 Scope，未捕获的异常会被吞掉
 */
fun LifecycleOwner.safeMain(): CoroutineScope {
    val sup = SupervisorJob()
    // Every uncaught throwable reaching this handler is only turned into a string, and the result
    // is discarded, so failed launches end without a crash.
    val handler = CoroutineExceptionHandler { _, throwable ->
        throwable.toString()
    }
    lifecycle.addObserver(CoroutinesLifecycleListener(sup))
    return CoroutineScope(Dispatchers.Main + sup + handler)
}

/**
 * This works like Main(), but coroutines run on Dispatchers.IO.
 */
fun LifecycleOwner.Io(): CoroutineScope {
    val job = SupervisorJob()
    lifecycle.addObserver(CoroutinesLifecycleListener(job))
    return CoroutineScope(Dispatchers.IO + job)
}


/**
 * 不绑定生命周期的 IO Scope
 */
fun <T> T.createDetachedIoScope(): CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())


/**
 * 加载 T 类型的数据
 *  loader 加载一个 T 类型的执行体，作为任务
 *  在 IO 线程懒启动，并随生命周期取消
 */
fun <T> LifecycleOwner.load(
    loader: suspend () -> T
): Deferred<T> {
    // Because the Deferred is LAZY, the loader does not run until await() or start() is called.
    // The Deferred itself is also registered with the lifecycle, besides the Io() job it belongs
    // to.
    return Io().async(start = CoroutineStart.LAZY) {
        loader()
    }.also {
        lifecycle.addObserver(CoroutinesLifecycleListener(it))
    }
}

/**
 * Deferred 专用
 * 等待结果后在主线程回调
 */
infix fun <T> Deferred<T>.then(block: (T) -> Unit): Job = MainScope().launch {
    // MainScope() is not bound to any lifecycle. If the awaited Deferred is cancelled, await
    // throws, and block is never called.
    block(await())
}

/**
 * IO 线程订阅，主线程观察
 */
fun <T : Any> Observable<T>.applyUISchedulers(): Observable<T> {
    // Upstream work runs on the IO pool, and onNext/onError are delivered on the Android main
    // thread.
    return this
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * IO 线程订阅并观察
 */
fun <T : Any> Observable<T>.applyIOSchedulers(): Observable<T> {
    return this
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
}

/**
 *  根据 Lifecycle.Event 自动销毁订阅事件
 */
fun <T : Any> Observable<T>.observeOnUI(
    lifecycleOwner: LifecycleOwner,
    syncServerTime: Boolean = false
): ObservableSubscribeProxy<T> {
    // filterResponse comes after observeOn, so its checks run on the main thread. The subscription
    // is disposed at ON_DESTROY.
    return this
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .filterResponse(syncServerTime)
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(lifecycleOwner, Lifecycle.Event.ON_DESTROY)))
}

/**
 * 过滤 BaseBean 查看具体code 值
 * Result 类型的响应会用响应头 Date 作为服务器时间
 */
fun <T : Any> Observable<T>.filterResponse(syncServerTime: Boolean = false): Observable<T> {
    return this.compose(object : ObservableTransformer<T, T> {
        override fun apply(upstream: Observable<T>): Observable<T> {
            // The predicate either returns true or throws. A throw ends the stream with onError,
            // so no item is ever dropped silently.
            return upstream.filter(Predicate<T> { t ->
                if (t is BaseBean) {
                    // A BaseBean passes only when status is true. Otherwise its code and error
                    // text are sent as an ApiException, using "" for a null error.
                    if (t.status) {
                        true
                    } else {
                        throw ApiException(t.code, t.error ?: "")
                    }
                } else {
                    when (t) {
                        is Result<*> -> {
                            // response() or body() can be null, for example on a network failure.
                            // In that case bean is null and the item fails below with
                            // ApiException.UNKNOWN.
                            val bean = t.response()?.body() as? BaseBean
                            if (syncServerTime && bean != null) {
                                val dateString = t.response()?.headers()?.get("Date")
                                // The Date header is parsed as GMT to give epoch milliseconds.
                                val utcDateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.UK)
                                utcDateFormat.timeZone = TimeZone.getTimeZone("GMT+0")
                                val dateObj = utcDateFormat.parse(dateString)
                                val utcMillis = dateObj.time
                                val locationTimeZone = DateTimeZone.forID("Asia/Shanghai")
                                val bTime = org.joda.time.DateTime(utcMillis, locationTimeZone)
                                // The server millis are stored together with the current
                                // elapsedRealtime reading, so the two values describe the same
                                // moment.
                                AppLike.serverClock().updateServerMillis(bTime.millis)
                                AppLike.serverClock().updateElapsedRealtime(SystemClock.elapsedRealtime())
                            }
                            if (bean != null && bean.status) {
                                val dateString = t.response()?.headers()?.get("Date")
                                val utcDateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.UK)
                                utcDateFormat.timeZone = TimeZone.getTimeZone("GMT+0")
                                val dateObj = utcDateFormat.parse(dateString)
                                val utcMillis = dateObj.time
                                val locationTimeZone = DateTimeZone.forID("Asia/Shanghai")
                                val bTime = org.joda.time.DateTime(utcMillis, locationTimeZone)
                                bean.millis = bTime.millis
                                // Wrapping the time in the Shanghai zone keeps the same millis but
                                // changes the printed day. For example, 17:00 GMT becomes 01:00 at
                                // UTC+8, so the date shown is the next day.
                                bean.serverTime = bTime.toString("yyyy-MM-dd")
                                true
                            } else {
                                throw ApiException(bean?.code ?: ApiException.UNKNOWN, bean?.error ?: "")
                            }
                        }
                        else -> {
                            // Any item that is neither a BaseBean nor a Result fails with UNKNOWN.
                            throw ApiException(ApiException.UNKNOWN)
                        }
                    }
                }
            })
        }

    })
}


/**
 * ===========
 * 一些简单的工具
 */

/**
 * MD5
 */
fun String.md5(): String {
    return digest(this, "MD5")
}

private fun digest(text: String?, algorithm: String): String {
    val messageDigest = MessageDigest.getInstance(algorithm)
    // The text is hashed as UTF-8 bytes. MD5 returns 16 bytes, which toHex turns into 32
    // characters.
    val bytes = messageDigest.digest(text!!.toByteArray(Charsets.UTF_8))
    return toHex(bytes)
}

/*Random 生成一个范围内的随机值*/
fun ClosedRange<Int>.random(): Int = Random().nextInt(endInclusive + 1 - start) + start

/**
 * 是否为空集合或者null
 */
fun Collection<*>?.isNullOrEmpty() = this == null || isEmpty()

/**
 * 是否至少三位字符
 */
fun String.phoneCheck() = length >= 3

/**
 * 是否合格手机号码
 */
fun Editable.phoneCheck(isConsumer: Boolean) = if (isConsumer) {
    // A consumer number must be exactly 11 characters and start with "1". Any other number only
    // needs 3 or more characters.
    length == 11 && startsWith("1")
} else {
    length >= 3
}

/**
 * 转换为16进制字符串
 */
fun toHex(bytes: ByteArray): String {
    var result = ""
    for (index in bytes.indices) {
        // Masking with 0xFF removes sign extension, so byte -1 becomes "ff". Byte 10 becomes "a",
        // which is padded to "0a" so every byte takes two characters.
        val toHexString = Integer.toHexString(bytes[index].toInt() and 0xFF)
        if (toHexString.length == 1) {
            result += "0"
        }
        result += toHexString
    }
    return result
}

/**
 * 给 Viewpager 加一个简单的 addPageListener
 */
fun ViewPager.addPageListener(action: ((Int) -> Unit)?) : ViewPager.OnPageChangeListener {
    // Only onPageSelected forwards the position. If action is null, the listener does nothing.
    val listener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
            action?.invoke(position)
        }

    }
    // The listener is returned so the caller can later pass it to removeOnPageChangeListener.
    addOnPageChangeListener(listener)
    return listener
}


fun ViewPager.doOnPageSelected(action: (Int) -> Unit) : ViewPager.OnPageChangeListener{
    // This is a non-null-action form that delegates to addPageListener.
    return addPageListener(action)
}
