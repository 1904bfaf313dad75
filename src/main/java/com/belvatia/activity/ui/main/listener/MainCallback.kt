/*
 * Two calls a tab makes around a refresh: one when it starts, one when it finishes.
 */
package com.belvatia.activity.ui.main.listener

/**
 * Lets a tab hide the main screen's bottom bar while it refreshes.
 */
interface MainCallback {
    fun onRefreshStarted()

    fun onRefreshFinished()
}
