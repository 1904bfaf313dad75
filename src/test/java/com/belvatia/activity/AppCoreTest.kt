package com.belvatia.activity

import com.belvatia.activity.http.repository.UserRepository
import com.belvatia.activity.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import server.StubServer
import java.time.Duration

/** The app's start as AppLike and MainActivity hold it: the user from the server, and leaving. */
class AppCoreTest : AppTest() {

    @Test
    fun signedInUserComesFromServerAndIsVipOnlyWhenItSays() {
        assertTrue(AppLike.getUser().isGuest())
        AppLike.getInstance().updateUser(UserInfo(id = 10001, token = "t"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(idleUntil { AppLike.getUser().getNickname() == "小明" })
        assertEquals(3, AppLike.getUser().getGrade())
        assertFalse(AppLike.account().isVip())
        StubServer.makeVip()
        UserRepository.getInstance().loadUserInfo(main)
        assertTrue(idleUntil { AppLike.userInfo().isVip() })
        assertEquals("t", AppLike.getUser().getToken())
    }

    @Test
    fun backPressTwiceWithinTwoSecondsLeaves() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onBackPressed()
        assertEquals("再次点击退出${AppLike.instance.state().appName()}", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        ShadowSystemClock.advanceBy(Duration.ofMillis(2_500))
        main.onBackPressed()
        assertFalse(main.isFinishing)
        assertEquals(2, ShadowToast.shownToastCount())
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_500))
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
