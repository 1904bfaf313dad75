/*
 * Extends BasePresenter with a single action that requests a new verification code.
 */
package com.belvatia.activity.ui.login.verify

import com.belvatia.activity.ui.base.BasePresenter

interface VerifyCodePresenter : BasePresenter {

    /** Sends a new code, by voice call when [voice] is true, by SMS otherwise. */
    fun requestCode(voice: Boolean)
}
