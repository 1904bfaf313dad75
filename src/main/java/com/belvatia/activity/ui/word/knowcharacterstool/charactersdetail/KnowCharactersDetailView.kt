/*
 * Callbacks the detail presenter uses to show a character's detail, the completion screen and the
 * audio playback state.
 */
package com.belvatia.activity.ui.word.knowcharacterstool.charactersdetail

import com.belvatia.activity.data.model.tools.CharacterWordDetail
import com.belvatia.activity.ui.base.BaseView

interface KnowCharactersDetailView : BaseView{
    fun showWordDetail(data: CharacterWordDetail.Data,isLast: Boolean,isFirst: Boolean)
    fun showAllCompleted()
    fun showPlayStarted()
    fun showPlayStopped()
    fun updatePlayControls()
}
