/*
 * Passes the main screen's reload requests to UserRepository with the lifecycle owner it was built
 * with, and reads the chosen grade from AppLike.
 */
package com.belvatia.activity.ui.main

import androidx.lifecycle.LifecycleOwner
import com.belvatia.activity.AppLike
import com.belvatia.activity.http.repository.UserRepository
import com.belvatia.activity.ui.base.BaseViewModel

/**
 * The main screen's user data: the signed-in user's info and status (VIP, "mine" figures) are
 * reloaded from the server on start, on resume and after a payment (UserRepository skips a guest).
 */
class MainViewModel(private val owner: LifecycleOwner) : BaseViewModel() {

    /**
     * Full user info load, tied to the owner's lifecycle.
     */
    fun refreshUserDetail() {
        UserRepository.getInstance().loadUserInfo(owner)
    }

    /** The chosen grade: the one saved on this device, else the user's own. */
    fun getChooseGradeInfo(): Int = AppLike.getInstance().grade

    /**
     * Asks UserRepository to refresh the user for the owner.
     */
    fun observeUserInfo() {
        UserRepository.getInstance().refreshUser(owner)
    }

    /**
     * On resume only the status is reloaded, not the full info.
     */
    fun logicWhenResume() {
        UserRepository.getInstance().loadUserStatus(owner)
    }
}
