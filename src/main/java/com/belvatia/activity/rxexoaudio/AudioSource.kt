/*
 * Holds a sound's location as a Uri; of() turns a null or blank string into a null uri, which
 * play() rejects.
 */
package com.belvatia.activity.rxexoaudio

import android.net.Uri

/** One short sound to play: a url, a file path or a content/asset uri. */
class AudioSource private constructor(val uri: Uri?) {

    companion object {
        @JvmStatic
        fun of(url: String?): AudioSource = AudioSource(if (url.isNullOrBlank()) null else Uri.parse(url))
    }

    override fun toString(): String = "AudioSource($uri)"
}
