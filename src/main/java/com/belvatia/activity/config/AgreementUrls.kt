/*
 * Builds each agreement page's address through ApiConfig on every call, so a changed base URL
 * property applies to the next page opened.
 */
package com.belvatia.activity.config

/**
 * The agreement pages shown from "about us".
 */
object AgreementUrls {

    @JvmStatic
    fun userAgreementUrl(): String = ApiConfig.url("h5/agreement/user")

    @JvmStatic
    fun privacyAgreementUrl(): String = ApiConfig.url("h5/agreement/privacy")

    @JvmStatic
    fun childPrivacyAgreementUrl(): String = ApiConfig.url("h5/agreement/child_privacy")
}
