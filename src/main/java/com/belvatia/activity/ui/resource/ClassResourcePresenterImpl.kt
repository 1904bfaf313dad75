/*
 * Displays one class resource, a PDF or an image, taken from the hosting activity's intent, and
 * handles saving and sharing it. start must run first because it loads the resource field that
 * every other action reads. On start a type 1 resource is downloaded and opened as a PDF, and any
 * other type is shown from its URL. Every later action goes through downloadFile, whose success
 * callback hands a type 1 file to the system share chooser. For type 2 it either reports the saved
 * image or shares it through the Umeng share SDK with a small thumbnail.
 */
package com.belvatia.activity.ui.resource

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.content.FileProvider
import com.belvatia.activity.AppLike
import com.belvatia.activity.data.model.course.ClassResourcesBean
import com.belvatia.activity.downloader.XXBDownloader
import com.belvatia.activity.downloader.DownloadCallback
import com.belvatia.activity.utils.ErrorLogger
import com.belvatia.activity.utils.StorageUtils
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import java.io.File
import kotlin.math.roundToInt

/**
 * The context is nullable, and shareFile and shareImage do nothing when it is null.
 */
class ClassResourcePresenterImpl(
    private val context: Context?,
    private val view: ClassResourceView
) : ClassResourceContract {

    /**
     * Loaded in start from the intent's "data" extra; while it is null, showMoreOptions,
     * saveToAlbum and share do nothing.
     */
    private var resource: ClassResourcesBean.Data? = null

    /**
     * Written only in onSuccess, as the last downloaded path or an empty string.
     */
    private var filePath: String? = null

    private fun shareFile(path: String) {
        context?.let {
            // Receiving apps get a content URI, not a raw path; the authority is the application
            // id plus ".fileProvider" and must match the app's declared FileProvider.
            val uri = FileProvider.getUriForFile(
                it,
                AppLike.getInstance().getApplicationId() + ".fileProvider",
                File(path)
            )
            val intent = Intent(Intent.ACTION_SEND).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra(Intent.EXTRA_STREAM, uri)
                // The wildcard type lets any app that accepts a stream appear, whatever the file
                // format.
                type = "*/*"
            }
            it.startActivity(Intent.createChooser(intent, "分享"))
        }
    }

    override fun showMoreOptions() {
        resource?.let {
            // Type 1 downloads the PDF and hands it to the share chooser; type 2 asks the view for
            // a share dialog whose choice comes back through share; other types are ignored.
            when (it.type) {
                1 -> downloadPdf()
                2 -> view.showShareDialog()
                else -> {

                }
            }
        }
    }

    override fun saveToAlbum() {
        resource?.let {
            // Type 2 with no media only reports the downloaded image to the view as saved.
            downloadFile("${it.name}.jpg", 2)
        }
    }

    private fun downloadPdf() {
        resource?.let {
            // Adds the extension only when it is missing, so "notes" becomes "notes.pdf" and
            // "notes.pdf" stays unchanged.
            val name = if (it.name?.endsWith(".pdf") == true) it.name else "${it.name}.pdf"
            downloadFile(name ?: "${it.name}.pdf", 1)
        }
    }

    override fun start() {
        // The resource comes only from a ClassResourceViewActivity view; with any other view it
        // keeps its previous value.
        val activity = view as? ClassResourceViewActivity
        activity?.let {
            resource = it.intent.getParcelableExtra("data")
        }
        resource?.let {
            view.setToolbarTitle(it.name ?: "")
            // The PDF is downloaded first because it is opened from a local file; images are shown
            // straight from the URL.
            if (it.type == 1) {
                val name = if (it.name?.endsWith(".pdf") == true) it.name else "${it.name}.pdf"
                downloadFile(name ?: "${it.name}.pdf", 1, openPdf = true)
            } else {
                view.showImage(it.url)
            }
        }
    }

    override fun share(shareMedia: SHARE_MEDIA) {
        resource?.let {
            // Same download as saveToAlbum, but the media makes onSuccess share the image instead
            // of reporting the save.
            downloadFile("${it.name}.jpg", 2, shareMedia)
        }
    }

    /**
     * Downloads resource.url into the "resource" folder of the storage dir under fileName;
     * resource must already be set. The loading indicator is shown on start and hidden on success,
     * cancel and error.
     */
    private fun downloadFile(fileName: String, type: Int, media: SHARE_MEDIA? = null, openPdf: Boolean = false) {
        val file = File(StorageUtils.getStorageDir(AppLike.getContext(), true), "/resource/")
        XXBDownloader.of().download(resource!!.url, file, fileName, object : DownloadCallback {
            override fun onStart() {
                view.showLoading()
            }

            override fun onSuccess(path: String?) {
                view.hideLoading()
                filePath = path ?: ""
                // When the downloader gives no path, only the loading state changes.
                path?.let {
                    // openPdf is checked before type, so the download started in start always
                    // opens the PDF and never shares it.
                    if (openPdf) {
                        view.showPdf(path)
                    } else {
                        when (type) {
                            1 -> shareFile(it)
                            2 -> {
                                if (media == null) {
                                    view.showDownloadSuccess(it)
                                } else {
                                    shareImage(media, it)
                                }
                            }
                        }
                    }
                }
            }

            override fun onCancel() {
                view.hideLoading()
            }

            override fun onError() {
                view.hideLoading()
                view.toast("下载失败，请稍后重试")
            }

            override fun onProgress(progress: Float) {

            }
        })
    }

    private fun shareImage(media: SHARE_MEDIA, path: String) {
        // Without a context nothing is shared and no toast appears.
        val ctx = context ?: return
        view.toast("准备分享至微信，请稍后...")
        val file = File(path)
        val image = UMImage(ctx, file)
        // The thumbnail is a reduced decode of the same file, bounded near 100x100, attached as
        // the preview.
        val thumb = decodeSampledBitmap(File(path), 100, 100)
        val umThumb = UMImage(ctx, thumb)
        image.setThumb(umThumb)
        // ShareAction is built on the context cast to ClassResourceViewActivity.
        ShareAction(ctx as ClassResourceViewActivity)
            .setPlatform(media)
            .withMedia(image)
            .setCallback(ShareResultListener())
            .share()
    }

    /**
     * Only errors are handled: their message, or "empty" when there is none, goes to ErrorLogger.
     */
    class ShareResultListener : UMShareListener {
        override fun onResult(media: SHARE_MEDIA?) {

        }

        override fun onCancel(media: SHARE_MEDIA?) {

        }

        override fun onError(media: SHARE_MEDIA?, throwable: Throwable?) {
            ErrorLogger.log(throwable?.localizedMessage ?: "empty")
        }

        override fun onStart(media: SHARE_MEDIA?) {

        }
    }


    /**
     * Returns null for a null file; otherwise returns whatever BitmapFactory decodes, which is
     * null for a file it cannot read.
     */
    private fun decodeSampledBitmap(file: File?, reqWidth: Int, reqHeight: Int): Bitmap? {
        if (file == null) {
            return null
        }
        // 第一次解析将inJustDecodeBounds设置为true，来获取图片大小
        var options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.absolutePath, options)
        // 计算inSampleSize值
        options.inSampleSize =
            calculateInSampleSize(
                options,
                reqWidth,
                reqHeight
            )
        // 使用获取到的inSampleSize值再次解析图片
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(file.absolutePath, options)
    }

    private fun calculateInSampleSize(options: BitmapFactory.Options?, reqWidth: Int, reqHeight: Int): Int {
        // 源图片的高度和宽度
        val height = options!!.outHeight
        val width = options.outWidth
        val requestHeight: Int
        val requestWidth: Int
        // Portrait images swap the two bounds; with the 100x100 request from shareImage the swap
        // changes nothing.
        if (height > width) {
            requestHeight = reqWidth
            requestWidth = reqHeight
        } else {
            requestHeight = reqHeight
            requestWidth = reqWidth
        }
        var inSampleSize = 1
        // Images already inside the bounds keep 1, i.e. full size. For a 4000x3000 image and
        // 100x100, heightRatio is 30, widthRatio 40, so 30 is chosen.
        if (height > requestHeight || width > requestWidth) {
            // 计算出实际宽高和目标宽高的比率
            val heightRatio = (height.toFloat() / requestHeight.toFloat()).roundToInt()
            val widthRatio = (width.toFloat() / requestWidth.toFloat()).roundToInt()
            // 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高
            // 一定都会大于等于目标的宽和高。
            inSampleSize = if (heightRatio < widthRatio) heightRatio else widthRatio
        }
        return inSampleSize
    }
}
