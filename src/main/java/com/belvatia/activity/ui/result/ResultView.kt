/*
 * Contract for result screens: showing a title and a star count.
 */
package com.belvatia.activity.ui.result

import com.belvatia.activity.ui.base.BaseView

interface ResultView : BaseView {

    fun showTitle(title: String)

    fun showStars(stars: Int)

}
