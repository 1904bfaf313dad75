package com.belvatia.activity.config

object ActivityExtensions {

    /**
     * The agreement pages shown from "about us".
     */
    object VipUrlBuilder {

        @JvmStatic
        fun userAgreementUrl(): String = ApiConfig.url("h5/agreement/user")

        @JvmStatic
        fun privacyAgreementUrl(): String = ApiConfig.url("h5/agreement/privacy")

        @JvmStatic
        fun childPrivacyAgreementUrl(): String = ApiConfig.url("h5/agreement/child_privacy")
    }
}
