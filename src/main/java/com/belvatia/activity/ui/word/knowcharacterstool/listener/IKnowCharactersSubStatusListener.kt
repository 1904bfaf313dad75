/*
 * Being Parcelable lets the host's callback ride in the fragment's Bundle. The page reports its
 * current index and character as they change, then the server's log result and the item list once
 * every character is done.
 */
package com.belvatia.activity.ui.word.knowcharacterstool.listener

import android.os.Parcelable
import com.belvatia.activity.data.model.course.KnowCharactersListBean
import com.belvatia.activity.data.model.course.UpdateCharactersLogResultBean

/** The character page's report to its host; it travels in the page's arguments ("listener"). */
interface IKnowCharactersSubStatusListener : Parcelable {

    fun onIndexChanged(index: Int)

    fun onWordChanged(word: String)

    fun onAllCompleted(result: UpdateCharactersLogResultBean.Data, items: MutableList<KnowCharactersListBean.ItemDetailBean>)
}
