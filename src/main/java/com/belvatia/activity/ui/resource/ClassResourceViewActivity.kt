/*
 * Screen that previews one class resource as either a PDF or a large image, following calls from
 * ClassResourcePresenterImpl. The resource data comes in through the launch intent. onCreate
 * builds the presenter with this activity as its view, and the presenter then calls showPdf or
 * showImage, the loading methods and the share flow. PDF page events keep a current/total page
 * label up to date. onDestroy tears down the web widget and the PDF view before the activity goes
 * away.
 */
package com.belvatia.activity.ui.resource

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.RelativeLayout
import android.widget.TextView
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener
import com.github.barteksc.pdfviewer.listener.OnTapListener
import com.belvatia.activity.R
import com.belvatia.activity.analytics.Analytics
import com.belvatia.activity.data.model.course.ClassResourcesBean
import com.belvatia.activity.image.large.LargeImageView
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.activity.widget.ProgressWeb
import com.belvatia.activity.widget.dialog.ConfirmDialog
import com.belvatia.activity.widget.dialog.PDFDownloadDialog
import com.belvatia.activity.widget.dialog.PDFShareDialog
import com.umeng.socialize.bean.SHARE_MEDIA
import java.io.File

class ClassResourceViewActivity : BaseActivity(), ClassResourceView, OnPageErrorListener, OnPageChangeListener, OnLoadCompleteListener {

    companion object Launcher {

        /**
         * A null context starts nothing. The data object travels as the "data" extra.
         */
        fun start(context: Context?, data: ClassResourcesBean.Data) {
            context?.let {
                val intent = Intent(it, ClassResourceViewActivity::class.java)
                intent.putExtra("data", data)
                it.startActivity(intent)
            }
        }

    }


    private var presenter: ClassResourceContract? = null

    /**
     * Built on first showLoading and cannot be dismissed by back or outside taps, so only
     * hideLoading closes it.
     */
    private val downloadDialog by lazy {
        PDFDownloadDialog(this).apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
    }


    @SuppressLint("SetTextI18n")
    private fun updatePageIndicator() {
        val tv = findViewById<TextView>(R.id.new_pdf_tv)
        tv?.visibility = View.VISIBLE
        val pdfView = findViewById<PDFView>(R.id.new_pdf_view)
        // The viewer counts pages from 0, so the label is 1-based: page 0 of 5 shows "1/5".
        val currentPage = (pdfView?.currentPage ?: 0) + 1
        tv?.text = "$currentPage/${pdfView?.pageCount}"
    }

    private fun loadPdf(path: String) {
        // The stub inflates only once. Afterwards it is no longer found, and the safe call skips
        // it.
        findViewById<ViewStub>(R.id.new_stud_pdf)?.inflate()
        findViewById<RelativeLayout>(R.id.new_pdf_view)?.visibility = View.VISIBLE

        // The string given to showPdf is opened as a local file path, not as a remote URL. This
        // activity is passed in for page change, load and page error callbacks, and the tap
        // handler returns false so taps are not consumed.
        findViewById<PDFView>(R.id.new_pdf_view)
            .fromFile(File(path))
            .defaultPage(0)
            .onPageChange(this)
            .swipeHorizontal(false).onLoad(this).onPageScroll(object : OnPageScrollListener {
                override fun onPageScrolled(page: Int, pageOffset: Float, positionOffset: Float) {}
            })
            .enableAnnotationRendering(false)
            .spacing(10).onPageError(this).enableSwipe(true).onPageChange(this).onTap(object : OnTapListener { override fun onTap(e: MotionEvent): Boolean { return false } })
            .load()
        showContent()
    }

    override fun showPdf(url: String) {
        loadPdf(url)
    }

    override fun showImage(url: String) {
        findViewById<ViewStub>(R.id.stubImage)?.inflate()
        // The url is parsed as a Uri and passed to the large image view.
        findViewById<LargeImageView>(R.id.largeImage).setImage(Uri.parse(url))
    }

    override fun showShareDialog() {
        // Each share option forwards to the presenter with its platform, and the save option
        // forwards to saveToAlbum.
        PDFShareDialog(object : PDFShareDialog.ShareListener {
            override fun onWeChat() {
                presenter?.share(SHARE_MEDIA.WEIXIN)
            }

            override fun onWeChatFavorite() {
                presenter?.share(SHARE_MEDIA.WEIXIN_FAVORITE)
            }

            override fun onQq() {
                presenter?.share(SHARE_MEDIA.QQ)
            }

            override fun onSaveToAlbum() {
                presenter?.saveToAlbum()
            }

        }).show(this)
    }

    override fun showDownloadSuccess(path: String) {
        // Shows the saved path as the message. Neither button has a listener attached.
        ConfirmDialog(this).apply {
            setTitle("图片下载至：")
            setMessage(path)
            setNegativeButton("取消", null)
            setPositiveButton("确定", null)
        }.show()
    }


    override fun showLoading() {
        // Skips the dialog once the activity is finishing or destroyed, so no window is shown for
        // a screen that is going away.
        if (!isFinishing && !isDestroyed) {
            downloadDialog.show()
        }
    }

    override fun hideLoading() {
        if (!isFinishing && !isDestroyed) {
            downloadDialog.dismiss()
        }
    }

    override fun provideLayout(): Int {
        // The layout comes from a different package's R class.
        return com.belvatia.xxb.english.R.layout.activity_pdf_view
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle("学习资料预览页")
        setRightIv(com.belvatia.xxb.english.R.mipmap.ic_toolbar_more)
        // The presenter is created after super.onCreate and the toolbar setup, and it gets this
        // activity as both context and view. start is called straight away.
        presenter = ClassResourcePresenterImpl(this, this)
        presenter?.start()
    }

    override fun onClickRightIv() {
        presenter?.showMoreOptions()
    }


    /**
     * Both page changes and load completion refresh the label, so it first appears once the
     * document has loaded.
     */
    override fun onPageChanged(page: Int, pageCount: Int) {
        updatePageIndicator()
    }

    override fun loadComplete(nbPages: Int) {
        updatePageIndicator()
    }


    override fun onResume() {
        super.onResume()
        Analytics.track("a_page_learning_material_view")
    }

    override fun onPageError(page: Int, t: Throwable) {
        // A page error only shows a toast. The rest of the document stays open.
        toast("文件打开失败")
    }

    override fun onDestroy() {
        // Blanks the web widget, detaches it from its parent, stops and empties it, then destroys
        // it before the activity is released.
        findViewById<ProgressWeb>(R.id.pw_web)?.let { web ->
            web.loadUrl("")
            web.parent?.let { parent -> (parent as? ViewGroup)?.removeView(web) }
            web.stopLoading()
            web.removeAllViews()
            web.destroy()
        }

        // Releases the PDF view's rendering resources before super.onDestroy.
        findViewById<PDFView>(R.id.new_pdf_view)?.recycle()
        super.onDestroy()
    }

}
