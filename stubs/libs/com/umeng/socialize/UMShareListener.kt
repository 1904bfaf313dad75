// Stand-in for umeng share's result callback (com.umeng.socialize.UMShareListener).
package com.umeng.socialize

import com.umeng.socialize.bean.SHARE_MEDIA

interface UMShareListener {
    fun onStart(media: SHARE_MEDIA?)
    fun onResult(media: SHARE_MEDIA?)
    fun onError(media: SHARE_MEDIA?, throwable: Throwable?)
    fun onCancel(media: SHARE_MEDIA?)
}
