/*
 * A presenter's entry point; ListeningAnswerPresenter reads its screen's extras in start().
 */
package com.belvatia.activity.ui.base

interface BasePresenter {
    fun start()
}
