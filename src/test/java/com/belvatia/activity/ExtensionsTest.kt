/*
 * Checks filterResponse on plain beans, on a non-bean value and on Retrofit Results that carry a
 * Date header, together with md5, toHex and both forms of phoneCheck.
 */
package com.belvatia.activity

import android.text.SpannableStringBuilder
import com.belvatia.activity.data.model.BaseBean
import com.belvatia.activity.http.exception.ApiException
import com.belvatia.activity.utils.SyncTimeHelper
import io.reactivex.Observable
import okhttp3.Headers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Response
import retrofit2.adapter.rxjava2.Result
import kotlin.math.abs

/** The rules of ExtensionsKt that every request and sign-in rests on. */
class ExtensionsTest : AppTest() {

    /**
     * The code and error are set even on success so they can be seen passing into ApiException.
     */
    private fun bean(ok: Boolean) = BaseBean().apply { status = ok; code = 10005; error = "locked" }

    @Test
    fun filterResponseEndsFailedBeansAndStampsServerTime() {
        val failed = Observable.just(bean(false)).filterResponse().test()
        val e = failed.errors().single() as ApiException
        assertEquals(10005 to "locked", e.code to e.msg)
        Observable.just(bean(true)).filterResponse().test().assertValueCount(1)
        // A value that is not a bean fails with the UNKNOWN code.
        Observable.just("text").filterResponse().test().assertError { (it as ApiException).code == ApiException.UNKNOWN }

        val ok = bean(true)
        val dated = Result.response(Response.success(ok, Headers.of("Date", "Tue, 15 Dec 2026 16:30:00 GMT")))
        // With true, the Date header is stamped onto the bean as millis and serverTime, and
        // SyncTimeHelper's clock follows it, as the 1 s check below shows.
        Observable.just(dated).filterResponse(true).test().assertValueCount(1)
        assertEquals(1797352200000L, ok.millis)
        // serverTime falls a day after the header's GMT day, so the day is taken in a zone ahead
        // of GMT.
        assertEquals("2026-12-16", ok.serverTime)
        assertTrue(abs(SyncTimeHelper.instance.currentTimeMillis() - ok.millis) < 1000)
        val refused = Result.response(Response.success(bean(false), Headers.of("Date", "Tue, 15 Dec 2026 16:30:00 GMT")))
        // A failed bean inside a Result is still unwrapped and fails with its own code, even
        // without the flag.
        Observable.just(refused).filterResponse().test().assertError { (it as ApiException).code == 10005 }
    }

    @Test
    fun md5AndPhoneCheck() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", "abc".md5())
        // Each byte becomes two lowercase digits, read as unsigned: -1 gives "ff" and -128 gives
        // "80".
        assertEquals("00ff0a7f80", toHex(byteArrayOf(0, -1, 10, 127, -128)))
        assertEquals(listOf(true, false), listOf("123", "12").map { it.phoneCheck() })
        // With the flag set, only an 11-digit number starting with 1 passes. With it cleared, even
        // "abc" passes.
        assertEquals(listOf(true, false, false, true), listOf("13800000001", "23800000001", "1380000000", "abc")
            .mapIndexed { i, text -> SpannableStringBuilder(text).phoneCheck(i < 3) })
    }
}
