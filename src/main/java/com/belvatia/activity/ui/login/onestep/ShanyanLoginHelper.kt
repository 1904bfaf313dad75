/*
 * Holds one lazily made instance. Its login method opens the phone-number screen from the
 * application context.
 */
package com.belvatia.activity.ui.login.onestep

import android.content.Intent
import com.belvatia.activity.AppLike

/**
 * Stand-in for the carrier one-step sign-in (an outside SDK): one-step sign-in is never available
 * here, so login falls back to the carrier page's phone-number step (PhoneLoginActivity) and then
 * to the verification-code sign-in.
 */
class ShanyanLoginHelper private constructor() {

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so every caller gets the same instance.
         */
        val instance: ShanyanLoginHelper by lazy { ShanyanLoginHelper() }
    }

    /**
     * [needFinish] true: after sign-in the app goes on to the main screen, clearing the screens
     * above it; false: it returns to the screen that asked.
     */
    fun login(needFinish: Boolean) {
        // The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed to start
        // an activity from it.
        AppLike.getContext().startActivity(Intent(AppLike.getContext(), PhoneLoginActivity::class.java)
            .putExtra("needFinish", needFinish).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
