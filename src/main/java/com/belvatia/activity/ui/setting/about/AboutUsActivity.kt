/*
 * Shows the about screen. It fills in the app icon, name and version, and each of its three
 * agreement links opens its own URL in BrowserActivity when tapped. The icon and name come from
 * the AppLike singleton, and the version comes from the package info.
 */
package com.belvatia.activity.ui.setting.about

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import com.belvatia.activity.AppLike
import com.belvatia.activity.R
import com.belvatia.activity.config.AgreementUrls
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.activity.ui.browser.BrowserActivity
import com.belvatia.activity.utils.AppPackageUtils

class AboutUsActivity : BaseActivity() {

    /**
     * Layout and strings come from com.belvatia.xxb.english.R, while view ids are looked up
     * through com.belvatia.activity.R.
     */
    override fun provideLayout(): Int = com.belvatia.xxb.english.R.layout.activity_about_us

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle("关于我们页")
        setToolbarTitle(getString(com.belvatia.xxb.english.R.string.about_us))

        findViewById<ImageView>(R.id.about_us_app_icon).setImageDrawable(AppLike.getInstance().getAppIcon())

        findViewById<TextView>(R.id.about_us_app_name).text = AppLike.getInstance().getAppName()

        // The version falls back to "1.0" when either the package info or its versionName is null,
        // so a versionName of "2.3.1" shows as "v2.3.1" and a missing one shows as "v1.0".
        findViewById<TextView>(R.id.about_us_app_version).text = "v${AppPackageUtils.getPackageInfo(this)?.versionName ?: "1.0"}"

        // Each agreement URL is looked up inside the click lambda, so it is read when the link is
        // tapped rather than when the screen opens.
        findViewById<TextView>(R.id.about_us_user_agreement).setOnClickListener {
            BrowserActivity.launch(this, AgreementUrls.userAgreementUrl(), null)
        }
        findViewById<TextView>(R.id.about_us_privacy_agreement).setOnClickListener {
            BrowserActivity.launch(this, AgreementUrls.privacyAgreementUrl(), null)
        }
        findViewById<TextView>(R.id.about_us_child_privacy_agreement).setOnClickListener {
            BrowserActivity.launch(this, AgreementUrls.childPrivacyAgreementUrl(), null)
        }
    }
}
