/*
 * Loads the URL from its arguments into a WebView with JavaScript and DOM storage on, and tears
 * the WebView down together with the view.
 */
package com.belvatia.activity.ui.main.web

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import com.belvatia.activity.ui.base.BaseFragment
import com.belvatia.xxb.english.R
import kotlinx.android.synthetic.main.fragment_web_vip.*

/**
 * The VIP tab: a web view on the VIP page whose URL it is given.
 */
class WebVipFragment : BaseFragment() {

    companion object {
        private const val KEY_URL = "url"

        fun newInstance(url: String): BaseFragment {
            return WebVipFragment().apply {
                arguments = Bundle().apply { putString(KEY_URL, url) }
            }
        }
    }

    override fun provideLayout(): Int = R.layout.fragment_web_vip

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        web_vip_wv.settings.javaScriptEnabled = true
        web_vip_wv.settings.domStorageEnabled = true
        // A plain WebViewClient keeps clicked links inside this view instead of handing them to a
        // browser.
        web_vip_wv.webViewClient = WebViewClient()
        // A missing or empty URL loads nothing and leaves the view blank.
        arguments?.getString(KEY_URL)?.takeIf { it.isNotEmpty() }?.let { web_vip_wv.loadUrl(it) }
    }

    override fun onDestroyView() {
        // Safe call because the synthetic view may no longer be available at this point.
        web_vip_wv?.let {
            it.stopLoading()
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
        }
        super.onDestroyView()
    }
}
