/*
 * ListeningAnswerPresenter implements it and reads a QLogBean from data.
 */
package com.belvatia.activity.ui.base

/** Lets a fragment report to whoever hosts it (its activity's presenter). */
interface FragmentCallback {
    fun onFragmentCallback(type: Int, data: Any? = null)
}
