package com.belvatia.activity.ui.setting.account

import com.belvatia.activity.http.repository.UserRepository

/** Sends the account-lock state to the server. */
suspend fun updateLockState(lockOn: Boolean) = UserRepository.getInstance().updateLockState(lockOn)
