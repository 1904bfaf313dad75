/*
 * View contract for a screen that exposes its player controller.
 */
package com.belvatia.activity.ui.story.play.base

import com.belvatia.activity.ui.base.BaseView

interface PlayerHost<D, P : PlayerController<D>> : BaseView {
    fun getController(): PlayerController<D>
}
