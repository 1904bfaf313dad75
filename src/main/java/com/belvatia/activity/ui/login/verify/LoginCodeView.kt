/*
 * Callbacks the login-code presenter uses to update the verification screen.
 */
package com.belvatia.activity.ui.login.verify

import com.belvatia.activity.ui.base.BaseView

interface LoginCodeView : BaseView {

    fun showPhone(phone: String)

    fun onAccountLocked()

    fun clear()

    fun navigateAfterLogin()
}
