// Stand-in for SVGAPlayer (com.opensource.svgaplayer): the parser. decodeFromAssets(name, callback)
// reads the asset on a worker thread and hands the parsed entity, or
// the error, to the callback on the main thread.
package com.opensource.svgaplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * Parses run one after another on one shared daemon thread, and a null context or any exception
 * while reading gives onError.
 */
class SVGAParser(context: Context?) {

    private val context = context?.applicationContext

    interface ParseCompletion {
        fun onComplete(videoItem: SVGAVideoEntity)
        fun onError()
    }

    fun decodeFromAssets(assetName: String, callback: ParseCompletion?) {
        val ctx = context
        val main = Handler(Looper.getMainLooper())
        if (ctx == null) {
            main.post { callback?.onError() }
            return
        }
        worker.execute {
            val entity = try {
                ctx.assets.open(assetName).use { SVGAVideoEntity.read(it) }
            } catch (e: Exception) {
                null
            }
            main.post {
                if (entity != null) callback?.onComplete(entity) else callback?.onError()
            }
        }
    }

    private companion object {
        val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "svga-parser").apply { isDaemon = true } }
    }
}
