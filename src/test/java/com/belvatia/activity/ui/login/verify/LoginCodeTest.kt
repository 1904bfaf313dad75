package com.belvatia.activity.ui.login.verify

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.EditText
import android.widget.TextView
import com.belvatia.activity.AppLike
import com.belvatia.activity.AppTest
import com.belvatia.activity.R
import com.belvatia.activity.event.notify.LoginNotify
import com.belvatia.activity.ui.main.MainActivity
import com.belvatia.activity.ui.service.QiyuMessageActivity
import com.belvatia.activity.utils.VerifyCodeTimer
import com.belvatia.activity.widget.bottombar.BottomBar
import com.umeng.analytics.MobclickAgent
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.StubServer

/** Issue 14: signing in with the code the server sent, from the code screen's Intent. */
class LoginCodeTest : AppTest() {

    private val opened = ArrayList<ActivityController<*>>()

    @Before
    fun clean() {
        EventBus.getDefault().removeAllStickyEvents()
        VerifyCodeTimer.getInstance().reset()
    }

    @After
    fun close() = opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }

    private fun open(phone: String?, toMain: Boolean = false): LoginCodeActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), LoginCodeActivity::class.java)
            .putExtra("phone", phone).putExtra("fromType", 2).putExtra("isGoToMainActivity", toMain)
        return Robolectric.buildActivity(LoginCodeActivity::class.java, intent).also { opened.add(it) }.setup().get()
    }

    private fun LoginCodeActivity.send(voice: Boolean, phone: String): String {
        findViewById<TextView>(if (voice) R.id.login_code_voice_tv else R.id.login_code_send_tv).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        return StubServer.issuedCode(phone)!!
    }

    private fun LoginCodeActivity.signIn(code: String) {
        findViewById<EditText>(R.id.login_code_et).setText(code)
        findViewById<TextView>(R.id.login_code_login_btn).performClick()
    }

    @Test
    fun sendThenSignInReachesTheMainScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).also { opened.add(it) }.setup().get()
        main.findViewById<BottomBar>(R.id.bottombar).getChildAt(2).performClick()
        val phone = "13800000001"
        val screen = open(phone, toMain = true)
        assertTrue(visibleTexts(screen).containsAll(listOf("验证码已发送至 $phone", "60s后重新获取")))
        assertTrue(MobclickAgent.events.any { it.id == "L_E_GetIdentityCodepageshow" })

        screen.send(voice = true, phone = phone)
        assertEquals("请注意接听验证码电话", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        val code = screen.send(voice = false, phone = phone)
        assertEquals("验证码发送成功", ShadowToast.getTextOfLatestToast())

        screen.signIn(code)
        assertTrue(idleUntil { screen.isFinishing })
        assertEquals(10001, AppLike.getUser().getId())
        assertEquals(LoginNotify(1), EventBus.getDefault().getStickyEvent(LoginNotify::class.java))
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(MobclickAgent.events.any { it.id == "a_event_login_success" && it.attributes["type"] == "2" })
        assertTrue(idleUntil { visibleTexts(main).contains("小明") })
    }

    @Test
    fun wrongCodeAndNoNetworkKeepTheGuestOut() {
        val screen = open("13800000002")
        screen.send(voice = false, phone = "13800000002")
        screen.signIn("0000")
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "验证码错误" })
        assertEquals("", screen.findViewById<EditText>(R.id.login_code_et).text.toString())

        val cm = screen.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
        screen.signIn(StubServer.issuedCode("13800000002")!!)
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast())
        assertFalse(AppLike.getInstance().isLogin())
        assertFalse(screen.isFinishing)
    }

    @Test
    fun lockedAccountOffersCustomerService() {
        val screen = open("13800000005")
        screen.signIn(screen.send(voice = false, phone = "13800000005"))
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "该账号已被锁定" })
        assertFalse(AppLike.getInstance().isLogin())
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextView>(R.id.confirm_positive_tv).performClick()
        assertEquals(QiyuMessageActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun noPhoneClosesTheScreen() {
        val screen = open(null)
        assertEquals("数据错误", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }
}
