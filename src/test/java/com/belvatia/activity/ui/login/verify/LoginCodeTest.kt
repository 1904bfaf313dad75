/*
 * Walks a guest through signing in with a code: from the mine tab's login entry, through the phone
 * step, to the code screen with its resend countdown and voice call, and a sign-in with the code
 * the stub server issued. It then covers a wrong code, no network, a locked account and a missing
 * phone. The sticky LoginNotify and the VerifyCodeTimer singleton outlive single tests, so @Before
 * clears both. Without that, a sticky login event or a running countdown from one test would carry
 * into the next.
 */
package com.belvatia.activity.ui.login.verify

import android.content.Context
import android.net.ConnectivityManager
import android.widget.EditText
import android.widget.TextView
import com.belvatia.activity.AppLike
import com.belvatia.activity.AppTest
import com.belvatia.activity.R
import com.belvatia.activity.event.notify.LoginNotify
import com.belvatia.activity.ui.login.onestep.ShanyanLoginHelper
import com.belvatia.activity.ui.main.MainActivity
import com.belvatia.activity.ui.service.QiyuMessageActivity
import com.belvatia.activity.utils.VerifyCodeTimer
import com.belvatia.activity.widget.bottombar.BottomBar
import com.umeng.analytics.MobclickAgent
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.StubServer
import java.time.Duration

/** A guest signs in from the launcher through the phone step and the code the server sent. */
class LoginCodeTest : AppTest() {

    @Before
    fun clean() {
        EventBus.getDefault().removeAllStickyEvents()
        VerifyCodeTimer.getInstance().reset()
    }

    @Test
    fun guestSignsInFromTheMineTab() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // Child 2 of the bottom bar is the mine tab, whose login text opens the phone step.
        main.findViewById<BottomBar>(R.id.bottombar).getChildAt(2).performClick()
        idleUntil { true }
        shownText(main.window.decorView, "点击登录")!!.performClick()
        // A three-digit number is refused at the phone step: no code screen opens and a format
        // toast shows, so the login entry has to be tapped again for the valid number.
        assertNull(phoneStep("123"))
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast())

        shownText(main.window.decorView, "点击登录")!!.performClick()
        val phone = "13800000001"
        val screen = phoneStep(phone)!!
        // The code screen opens with the notice that the code was sent to this number and a
        // 60-second countdown, and it records its page-show analytics event.
        assertTrue(visibleTexts(screen).containsAll(listOf("验证码已发送至 $phone", "60s后重新获取")))
        assertTrue(MobclickAgent.events.any { it.id == "L_E_GetIdentityCodepageshow" })
        screen.findViewById<TextView>(R.id.login_code_voice_tv).performClick()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "请注意接听验证码电话" })
        val sms = screen.findViewById<TextView>(R.id.login_code_send_tv)
        // During the countdown the SMS button is disabled. 61 seconds of looper time take it past
        // 60, which enables the button again so a resend can succeed.
        assertFalse(sms.isEnabled)
        shadowOf(main.mainLooper).idleFor(Duration.ofSeconds(61))
        assertTrue(sms.isEnabled)
        sms.performClick()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "验证码发送成功" })

        // The code is read back from the stub server instead of being hard-coded. A successful
        // sign-in finishes the screen, stores user 10001 and leaves a sticky LoginNotify(1).
        screen.signIn(StubServer.issuedCode(phone)!!)
        assertTrue(idleUntil { screen.isFinishing })
        assertEquals(10001, AppLike.getUser().getId())
        assertEquals(LoginNotify(1), EventBus.getDefault().getStickyEvent(LoginNotify::class.java))
        assertNull("back to the tab that asked", shadowOf(screen).nextStartedActivity)
        // The main screen shows the new user's name and phone bind status only after it is paused
        // and resumed.
        controller.pause().resume()
        assertTrue(idleUntil { visibleTexts(main).containsAll(listOf("小明", "手机号：已绑定")) })
        controller.pause().stop().destroy()
    }

    @Test
    fun wrongCodeAndNoNetworkKeepTheGuestOut() {
        // The phone step is reached straight from ShanyanLoginHelper, with no main screen behind
        // it.
        ShanyanLoginHelper.instance.login(needFinish = false)
        val screen = phoneStep("13800000002")!!
        screen.signIn("0000")
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "验证码错误" })
        // A wrong code empties the code field.
        assertEquals("", screen.findViewById<EditText>(R.id.login_code_et).text.toString())

        val cm = screen.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the sign-in is refused straight away with a toast, so no idling
        // comes before the assertion; the guest stays signed out and the screen stays open.
        shadowOf(cm).setActiveNetworkInfo(null)
        screen.signIn(StubServer.issuedCode("13800000002")!!)
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast())
        assertFalse(AppLike.getInstance().isLogin())
        assertFalse(screen.isFinishing)
    }

    @Test
    fun lockedAccountOffersCustomerService() {
        ShanyanLoginHelper.instance.login(needFinish = false)
        val screen = phoneStep("13800000005")!!
        screen.signIn(StubServer.issuedCode("13800000005")!!)
        // A locked account is refused with a toast and a dialog, and the dialog's positive button
        // opens the customer-service screen.
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "该账号已被锁定" })
        assertFalse(AppLike.getInstance().isLogin())
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextView>(R.id.confirm_positive_tv).performClick()
        assertEquals(QiyuMessageActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun noPhoneClosesTheScreen() {
        // Starting the code screen with a null phone shows a data-error toast and finishes it at
        // once.
        val screen = startedBy<LoginCodeActivity> { LoginCodeActivity.start(it, null) }.get()
        assertEquals("数据错误", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }
}
