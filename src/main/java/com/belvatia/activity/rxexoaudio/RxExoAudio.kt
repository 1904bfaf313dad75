/*
 * Keeps one MediaPlayer and the emitter of the sound now playing. Every listener first checks that
 * its emitter is still the current one, so callbacks from an earlier sound that arrive late are
 * dropped. play() ends any current sound, sets the data source and prepares asynchronously; start
 * and onNext wait for the prepared callback.
 */
package com.belvatia.activity.rxexoaudio

import android.media.MediaPlayer
import com.belvatia.activity.AppLike
import io.reactivex.Observable
import io.reactivex.ObservableEmitter

/**
 * Plays one short sound at a time (word readings, guide voices) over a single MediaPlayer. play()
 * emits the source once playback starts and completes when it ends; it fails when the source can't
 * be played. A new play() or stop() ends the sound before; disposing the subscription stops it.
 */
class RxExoAudio private constructor() {

    companion object {
        @get:JvmName("instance")
        val instance by lazy { RxExoAudio() }

        @JvmStatic
        fun getInstance(): RxExoAudio = instance
    }

    private var player: MediaPlayer? = null
    /**
     * The subscriber of the current sound, or null when nothing plays; clearing it turns that
     * sound's later callbacks into no-ops.
     */
    private var emitter: ObservableEmitter<AudioSource>? = null

    fun play(source: AudioSource): Observable<AudioSource> = Observable.create { e ->
        stop()
        val uri = source.uri
        if (uri == null) {
            e.tryOnError(IllegalArgumentException("nothing to play: $source"))
            return@create
        }
        // Created on first use and reused; stop() and the error paths reset it to idle, which
        // setDataSource needs before a new source.
        val mp = player ?: MediaPlayer().also { player = it }
        emitter = e
        // Disposing stops the player only while this subscription still owns it, so a stale
        // disposal leaves a newer sound playing.
        e.setCancellable {
            if (emitter === e) stop()
        }
        mp.setOnPreparedListener {
            if (emitter === e) {
                it.start()
                e.onNext(source)
            }
        }
        mp.setOnCompletionListener {
            if (emitter === e) {
                emitter = null
                e.onComplete()
            }
        }
        mp.setOnErrorListener { p, what, extra ->
            if (emitter === e) {
                emitter = null
                p.reset()
                e.tryOnError(IllegalStateException("cannot play $source (what=$what extra=$extra)"))
            }
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        try {
            mp.setDataSource(AppLike.getContext(), uri)
            mp.prepareAsync()
        } catch (ex: Exception) {
            emitter = null
            mp.reset()
            e.tryOnError(ex)
        }
    }

    /** Stops the sound that is playing; its subscriber gets onComplete. */
    fun stop() {
        val current = emitter
        emitter = null
        player?.reset()
        current?.onComplete()
    }

    fun release() {
        stop()
        player?.release()
        player = null
    }
}
