/*
 * Resource ids for one bottom tab: the icon drawable, the label string and the text colour.
 */
package com.belvatia.activity.widget.bottombar

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class BottomTabItem(
    @DrawableRes val icon: Int,
    @StringRes val text: Int,
    @ColorRes val textColor: Int
)
