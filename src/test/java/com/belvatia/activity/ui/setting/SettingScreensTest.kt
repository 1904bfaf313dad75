/*
 * Tests three settings screens. The about screen must show the app name and "v" plus versionName,
 * and its privacy item must start BrowserActivity with AgreementUrls' URL. Account management
 * hides the cancellation row for a guest. Once a user is set through updateUser, the lock item
 * flips AppStore's flag and its icon, and serverLocked checks that each change reached the server.
 * The cancellation screen keeps its button disabled until the agreement box is ticked, and then
 * opens QiyuMessageActivity.
 */
package com.belvatia.activity.ui.setting

import android.view.View
import android.widget.CheckBox
import com.belvatia.activity.AppLike
import com.belvatia.activity.AppTest
import com.belvatia.activity.R
import com.belvatia.activity.UserInfo
import com.belvatia.activity.config.AgreementUrls
import com.belvatia.activity.data.store.AppStore
import com.belvatia.activity.ui.browser.BrowserActivity
import com.belvatia.activity.ui.service.QiyuMessageActivity
import com.belvatia.activity.ui.setting.about.AboutUsActivity
import com.belvatia.activity.ui.setting.account.AccountCancellationActivity
import com.belvatia.activity.ui.setting.account.AccountManagementActivity
import com.belvatia.activity.widget.InformationItemView
import com.belvatia.activity.widget.XXBButton
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.StubServer

/** About us, account management (the lock) and account cancellation. */
class SettingScreensTest : AppTest() {

    @Test
    fun aboutShowsNameAndVersionAndOpensTheAgreements() {
        val about = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        val texts = visibleTexts(about)
        // The expected version comes from the installed package, so no version number is
        // hard-coded here.
        val version = "v" + about.packageManager.getPackageInfo(about.packageName, 0).versionName
        assertTrue(texts.toString(), texts.containsAll(listOf(AppLike.getInstance().getAppName(), version)))
        about.findViewById<View>(R.id.about_us_privacy_agreement).performClick()
        val page = shadowOf(about).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, page.component!!.className)
        assertEquals(AgreementUrls.privacyAgreementUrl(), page.getStringExtra("url"))
    }

    /** The server's answer to a sign-in of its own user: 10005 while the account is locked. */
    private fun serverLocked(): Boolean {
        // A separate OkHttpClient asks the stub server directly, so the answer reflects the
        // server's state, not the app's. post sends a form-encoded POST synchronously with execute
        // and returns the body as a string.
        val http = OkHttpClient()
        fun post(path: String, vararg form: Pair<String, String>) = http.newCall(Request.Builder().url(StubServer.baseUrl() + path)
            .post(FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()).build()).execute().body()!!.string()
        // A code is requested first so that issuedCode has one for this phone. The login answer is
        // then searched for the raw JSON code 10005.
        post("api/sms/code", "phone" to "13800000001")
        return post("api/login/code", "phone" to "13800000001", "code" to StubServer.issuedCode("13800000001")!!).contains("\"code\":10005")
    }

    @Test
    fun lockTogglesIsStoredAndReachesTheServer() {
        // No user is signed in yet, so the delete row is GONE.
        val guest = Robolectric.buildActivity(AccountManagementActivity::class.java).setup().get()
        assertEquals(View.GONE, guest.findViewById<View>(R.id.accountDeleteLl).visibility)

        AppLike.getInstance().updateUser(UserInfo(10001, token = "t"))
        // A new screen is built after updateUser so that its setup sees the signed-in user 10001.
        val screen = Robolectric.buildActivity(AccountManagementActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.accountDeleteLl).visibility)
        val lock = screen.findViewById<InformationItemView>(R.id.account_management_close)
        // Index 2 of compoundDrawables is the right-hand drawable. createdFromResId tells which
        // mipmap it was loaded from.
        fun icon() = shadowOf(lock.compoundDrawables[2]).createdFromResId
        assertEquals(R.mipmap.ic_lock_off, icon())

        lock.performClick()
        assertTrue(AppStore.isLockOn())
        assertEquals(R.mipmap.ic_lock_on, icon())
        // The server update does not finish before the click returns, so it is polled. Each poll
        // does a full code-and-login round trip.
        assertTrue(idleUntil { serverLocked() })
        lock.performClick()
        assertFalse(AppStore.isLockOn())
        assertEquals(R.mipmap.ic_lock_off, icon())
        assertTrue(idleUntil { !serverLocked() })

        screen.findViewById<View>(R.id.account_management_remove).performClick()
        assertEquals(AccountCancellationActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun agreementCheckboxEnablesCancellation() {
        val screen = Robolectric.buildActivity(AccountCancellationActivity::class.java).setup().get()
        val button = screen.findViewById<XXBButton>(R.id.account_cancellation_tv)
        // The button starts disabled, but a click still reaches its handler, which shows the toast
        // checked below.
        assertFalse(button.getEnable())
        button.performClick()
        // The condition is already true, so this call only lets pending work run before the toast
        // is read.
        idleUntil { true }
        assertEquals("您尚未选择相关协议", ShadowToast.getTextOfLatestToast())
        screen.findViewById<CheckBox>(R.id.account_cancellation_select_cb).performClick()
        assertTrue(button.getEnable())
        button.performClick()
        // After the box is ticked, the same button opens the customer-service message screen.
        assertEquals(QiyuMessageActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
