/*
 * Binds the sheet's four share choices and its cancel button. Every choice goes through choose,
 * which dismisses the sheet first and then calls the matching listener method.
 */
package com.belvatia.activity.widget.dialog

import android.os.Bundle
import android.view.View
import com.belvatia.xxb.english.R
import kotlinx.android.synthetic.main.dialog_pdf_share.*

/**
 * Bottom sheet that shares a learning material image to WeChat, WeChat favourites or QQ, or saves
 * it to the album. Each choice closes the sheet.
 */
class PDFShareDialog(private val listener: ShareListener) : XXBBaseBottomDialog() {

    interface ShareListener {
        fun onWeChat()
        fun onWeChatFavorite()
        fun onQq()
        fun onSaveToAlbum()
    }

    override fun getLayoutId(): Int = R.layout.dialog_pdf_share

    override fun initView(view: View, savedInstanceState: Bundle?) {
        shareWeChat.setOnClickListener { choose { listener.onWeChat() } }
        shareWeChatFavorite.setOnClickListener { choose { listener.onWeChatFavorite() } }
        shareQq.setOnClickListener { choose { listener.onQq() } }
        shareSaveAlbum.setOnClickListener { choose { listener.onSaveToAlbum() } }
        shareCancel.setOnClickListener { dismiss() }
    }

    // The listener is called after dismiss, so it may open another screen or dialog.
    private fun choose(action: () -> Unit) {
        dismiss()
        action()
    }
}
