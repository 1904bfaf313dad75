package com.belvatia.activity.ui.login.onestep

import com.belvatia.activity.AppLike
import com.belvatia.activity.ui.login.verify.LoginCodeActivity

/**
 * Stand-in for the carrier one-step sign-in (an outside SDK): one-step sign-in is never available
 * here, so login falls back to the verification-code sign-in.
 */
class ShanyanLoginHelper private constructor() {

    companion object {
        val instance: ShanyanLoginHelper by lazy { ShanyanLoginHelper() }
    }

    /**
     * [needFinish] true: after sign-in the app goes on to the main screen, clearing the screens
     * above it; false: it returns to the screen that asked.
     */
    fun login(needFinish: Boolean, phone: String? = null) {
        LoginCodeActivity.start(
            AppLike.getContext(),
            phone,
            isGoToMainActivity = needFinish,
            needClearOtherActivity = needFinish
        )
    }
}
