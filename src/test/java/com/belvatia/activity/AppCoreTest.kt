/*
 * Checks, against the stub server, that a signed-in user is loaded from the server and turns VIP
 * only after the server says so. It also checks that MainActivity exits only on a second back
 * press within two seconds. Answers arrive on worker threads, so results are awaited with
 * idleUntil.
 */
package com.belvatia.activity

import com.belvatia.activity.http.repository.UserRepository
import com.belvatia.activity.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import server.StubServer

class AppCoreTest : AppTest() {

    @Test
    fun signedInUserComesFromServerAndIsVipOnlyWhenItSays() {
        assertTrue(AppLike.getUser().isGuest())
        AppLike.getInstance().updateUser(UserInfo(id = 10001, token = "t"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(idleUntil { AppLike.getUser().getNickname() == "小明" })
        // The grade and VIP flag come from the server, and the token is the one given to
        // updateUser.
        assertEquals(listOf(3, false, "t"), AppLike.account().run { listOf(getGrade(), isVip(), getToken()) })
        StubServer.makeVip()
        UserRepository.getInstance().loadUserInfo(main)
        // A fresh loadUserInfo after the server change must flip the stored user to VIP.
        assertTrue(idleUntil { AppLike.userInfo().isVip() })
    }

    @Test
    fun secondBackPressLeavesOnlyWithinTwoSeconds() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onBackPressed()
        // Waiting past two seconds makes the next press count as a first press again. So the
        // activity stays open, and each of the two presses showed a toast.
        Thread.sleep(2_100)
        main.onBackPressed()
        assertEquals(false to 2, main.isFinishing to ShadowToast.shownToastCount())
        // This press comes within the window of the one before, so the activity finishes.
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
