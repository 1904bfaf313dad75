/*
 * Rendering hooks for the profile screen, which MinePresenter calls from login, user-change, home
 * and VIP events, so they can arrive separately and in any order.
 */
package com.belvatia.activity.ui.main.mine

import com.belvatia.activity.ui.base.BaseView

interface MineViewContract : BaseView {

    fun showProfile(name: String, avatar: String?)

    fun setName(name: String)

    fun showGrade(grade: String)

    fun showVipStatus(isValid: Boolean, expirationDate: String)

    /**
     * hasHeadTeacher receives the presenter's assistant-teacher check.
     */
    fun showScholarship(score: String, papers: Int, hasHeadTeacher: Boolean)

    fun showLoggedOut()

    fun showBindStatus(hasPhone: Boolean, hasWechat: Boolean)

    fun showEnrollPartner(enrollPartner: Boolean)

}
