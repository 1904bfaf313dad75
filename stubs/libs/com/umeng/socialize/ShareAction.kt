// Stand-in for umeng share (com.umeng.socialize.ShareAction): no share platform is reachable here,
// so share() reports the result to the callback: an error when no platform or nothing to share was
// given or the image file is missing, otherwise start then success.
package com.umeng.socialize

import android.app.Activity
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage

/**
 * The checks run only when share() is called. Callbacks arrive on the UI thread, onCancel never
 * fires, and no platform app opens, unlike umeng.
 */
class ShareAction(private val activity: Activity) {

    private var platform: SHARE_MEDIA? = null
    private var image: UMImage? = null
    private var callback: UMShareListener? = null

    fun setPlatform(platform: SHARE_MEDIA): ShareAction = apply { this.platform = platform }

    fun withMedia(image: UMImage): ShareAction = apply { this.image = image }

    fun setCallback(callback: UMShareListener?): ShareAction = apply { this.callback = callback }

    fun share() {
        val media = platform
        val content = image
        val error = when {
            media == null -> IllegalStateException("no share platform")
            content == null -> IllegalStateException("nothing to share")
            content.file != null && !content.file.isFile -> IllegalStateException("image file missing: ${content.file}")
            content.file == null && content.bitmap == null -> IllegalStateException("empty image")
            else -> null
        }
        activity.runOnUiThread {
            if (error != null) {
                callback?.onError(media, error)
            } else {
                callback?.onStart(media)
                callback?.onResult(media)
            }
        }
    }
}
