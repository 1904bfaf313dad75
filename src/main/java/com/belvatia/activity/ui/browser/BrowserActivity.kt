/*
 * Opens the url in browserWeb with a toolbar title that is either fixed or kept in step with the
 * page. Back first walks the web history, and the web view is torn down with the activity.
 */
package com.belvatia.activity.ui.browser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.xxb.english.R
import kotlinx.android.synthetic.main.activity_browser.*

/**
 * In-app browser: a web view on the "url" extra. The optional "extra" is the page title; without
 * one the toolbar follows the title of the loaded page.
 */
class BrowserActivity : BaseActivity() {

    companion object {
        fun start(context: Context?, url: String, extra: String? = null) {
            if (context == null) return
            val intent = Intent(context, BrowserActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("extra", extra)
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
            // non-Activity context such as the application.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /**
         * The same as start, with no default for extra.
         */
        fun launch(context: Context?, url: String, extra: String?) = start(context, url, extra)
    }

    override fun provideLayout(): Int = R.layout.activity_browser

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extra = intent.getStringExtra("extra")
        if (!extra.isNullOrEmpty()) {
            setToolbarTitle(extra)
        } else {
            // Set only without a fixed title, so a page never overwrites a given one.
            browserWeb.onTitleChanged = { setToolbarTitle(it) }
        }
        // A missing url loads an empty string.
        browserWeb.loadUrl(intent.getStringExtra("url") ?: "")
    }

    override fun onBackPressed() {
        if (browserWeb.canGoBack()) {
            browserWeb.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // The title callback is cut first so a late title change does not reach a closing
        // activity; loading stops before the view is destroyed.
        browserWeb.onTitleChanged = null
        browserWeb.stopLoading()
        browserWeb.destroy()
        super.onDestroy()
    }
}
