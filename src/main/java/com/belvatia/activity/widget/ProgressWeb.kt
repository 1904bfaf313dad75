/*
 * A WebView with JavaScript and DOM storage turned on. Its WebViewClient decides which links it
 * loads, and its WebChromeClient drives a 2 dp progress bar child and passes page titles to
 * onTitleChanged.
 */
package com.belvatia.activity.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AbsoluteLayout
import android.widget.ProgressBar

/**
 * A WebView that keeps links inside itself and shows a thin loading bar along its top edge while a
 * page loads.
 */
@SuppressLint("SetJavaScriptEnabled")
class ProgressWeb @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : WebView(context, attrs) {

    var onTitleChanged: ((String) -> Unit)? = null

    private val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
        max = 100
        // The bar's level clips the colour horizontally from the start edge, so the colour grows
        // from left to right as progress rises.
        progressDrawable = ClipDrawable(ColorDrawable(Color.parseColor("#3F8CFF")), Gravity.START, ClipDrawable.HORIZONTAL)
        // WebView lays out its children as an AbsoluteLayout, so the bar sits at 0,0 across the
        // full width.
        layoutParams = AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, (2 * resources.displayMetrics.density).toInt(), 0, 0)
    }

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        addView(progressBar)
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val scheme = request.url.scheme
                // Returning false lets the WebView load http and https links itself; any other
                // scheme returns true, so the WebView does not load it.
                return scheme != "http" && scheme != "https"
            }
        }
        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                // Hidden at 100 and shown again when the next load reports a lower value.
                progressBar.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            }

            override fun onReceivedTitle(view: WebView, title: String?) {
                // Null titles are not passed on.
                title?.let { onTitleChanged?.invoke(it) }
            }
        }
    }
}
