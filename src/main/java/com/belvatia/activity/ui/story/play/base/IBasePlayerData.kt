package com.belvatia.activity.ui.story.play.base

import android.os.Parcelable

/**
 * A Parcelable audio item holding a title, an optional cover, an audio URL and length, its own id,
 * the next item's id, and a lock flag.
 */
interface IBasePlayerData: Parcelable{
    val dataCover: String?
    val dataTitle: String
    val audioUrl: String
    val audioLength: Long
    val audioId: Int
    val nextAudioId: Int
    val isLocked: Boolean
}
