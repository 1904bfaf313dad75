// Stand-in for umeng share's image (com.umeng.socialize.media.UMImage): an image file or bitmap to
// share; a thumbnail may be given and is not used.
package com.umeng.socialize.media

import android.content.Context
import android.graphics.Bitmap
import java.io.File

/**
 * Both constructors ignore the context.
 */
class UMImage private constructor(val file: File?, val bitmap: Bitmap?) {

    constructor(context: Context, file: File) : this(file, null)

    constructor(context: Context, bitmap: Bitmap?) : this(null, bitmap)

    fun setThumb(thumb: UMImage?) {
    }
}
