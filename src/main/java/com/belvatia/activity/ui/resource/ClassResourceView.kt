/*
 * Display actions the resource presenter drives: a loading dialog, a PDF or image, the toolbar
 * title, the share dialog and a download result.
 */
package com.belvatia.activity.ui.resource

import com.belvatia.activity.ui.base.BaseView

interface ClassResourceView : BaseView {

    override fun showLoading()

    override fun hideLoading()

    fun showPdf(url: String)

    fun showImage(url: String)

    fun setToolbarTitle(title: String)

    fun showShareDialog()

    fun showDownloadSuccess(path: String)
}
