/*
 * Drives the login verification-code screen. start() reads the phone, code id and source type from
 * the launching LoginCodeActivity intent, shows the phone and starts the shared VerifyCodeTimer;
 * it must run before requestCode or login, because both dereference phone with !!. requestCode
 * asks CommonRepository for a new SMS or voice code and records in voice which kind last
 * succeeded, and login passes that flag with the typed code to LoginRepository.verifyCode. Success
 * goes through showLoginSuccess to analytics and navigation, while failures hide loading, clear
 * the input and toast the server message.
 */
package com.belvatia.activity.ui.login.verify

import android.content.Context
import com.belvatia.activity.analytics.Analytics
import com.belvatia.activity.data.model.common.LoginData
import com.belvatia.activity.http.exception.ApiException
import com.belvatia.activity.http.repository.CommonRepository
import com.belvatia.activity.http.repository.LoginRepository
import com.belvatia.activity.utils.NetworkUtils
import com.belvatia.activity.utils.VerifyCodeTimer
import com.umeng.analytics.MobclickAgent
import org.json.JSONObject

class LoginCodePresenter(private val context: Context?, private val view: LoginCodeView) : VerifyCodePresenter {

    private var phone: String? = null

    /**
     * Null when the intent carried no code id, because start() maps the -1 default back to null.
     */
    private var codeId: Int? = null

    /**
     * Set only by a successful resend, and passed unchanged to verifyCode, so it reflects the
     * channel of the last delivered code.
     */
    private var voice = false

    /**
     * Stays -1 when the intent has no fromType, and -1 suppresses the login-success analytics
     * event.
     */
    private var fromType = -1

    override fun start() {
        if (view is LoginCodeActivity) {
            phone = view.intent?.getStringExtra("phone")
            codeId = view.intent?.getIntExtra("codeId", -1)
            fromType = view.intent?.getIntExtra("fromType", -1) ?: -1
            view.intent?.getBooleanExtra("init", true) ?: true
            goChooseEdition = view.intent?.getBooleanExtra("goChooseEdition", false) ?: false
            view.intent?.getBooleanExtra("isGoToMainActivity", false) ?: false
            view.intent?.getBooleanExtra("needClearOtherActivity", true) ?: true
        }
        // getIntExtra returns -1 for a missing extra, so -1 is turned back into null before it
        // reaches the repositories.
        if (codeId == -1) codeId = null
        val phoneNumber = phone
        // No request can be made without a phone number, so the screen shows an error and closes.
        if (phoneNumber.isNullOrEmpty()) {
            view.toast("数据错误")
            view.finish()
        } else {
            view.showPhone(phoneNumber)
            VerifyCodeTimer.getInstance().start()
        }
        MobclickAgent.onEvent(context, "L_E_GetIdentityCodepageshow")
    }

    /**
     * On success the countdown restarts and voice is updated; on failure the timer is reset and
     * voice keeps its previous value.
     */
    override fun requestCode(voice: Boolean) {
        view.showLoading()
        CommonRepository.getInstance().requestVerifyCode(
                view as LoginCodeActivity,
                phone!!, codeId, voice,
                onResponse = {
                    view.hideLoading()
                    view.clear()
                    view.toast(if (voice) "请注意接听验证码电话" else "验证码发送成功")
                    this.voice = voice
                    VerifyCodeTimer.getInstance().start()
                },
                onError = {
                    view.toast(it.msg)
                    view.hideLoading()
                    view.clear()
                    VerifyCodeTimer.getInstance().reset()
                }
        )
    }

    fun login(code: String) {
        // A null context ends the call with no loading indicator and no message.
        context ?: return
        if (NetworkUtils.isNetworkAvailable(context)) {
            view.showLoading()
            LoginRepository.getInstance().verifyCode(
                    view as LoginCodeActivity,
                    codeId, phone!!, code, voice,
                    { showLoginSuccess() },
                    onResponse = { loginData, type, phone, smsId, codeId, message -> onLoginResponse(loginData, type, phone, smsId, codeId, message) },
                    onError = { onLoginError(it) }
            )
        } else {
            view.clear()
            view.toast("网络连接失败")
        }
    }

    private fun onLoginResponse(data: LoginData?, type: String?, phone: String?, smsId: String?, codeId: String?, message: String?) {
        view.hideLoading()
    }

    private fun onLoginError(e: ApiException) {
        view.hideLoading()
        view.clear()
        view.toast(e.msg)
        // Only server error code 10005 goes on to the view's locked-account handling, after the
        // usual toast.
        if (e.code == 10005) {
            view.onAccountLocked()
        }
    }

    fun onDetach() {

    }

    private var goChooseEdition = false

    private fun showLoginSuccess() {
        view.hideLoading()
        if (fromType != -1) {
            Analytics.track("a_event_login_success", JSONObject().apply {
                put("type", fromType)
            })
        }
        view.navigateAfterLogin()
    }
}
