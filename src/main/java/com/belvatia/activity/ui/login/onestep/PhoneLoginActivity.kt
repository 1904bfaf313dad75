/*
 * Reads a phone number and asks CommonRepository for a verification code. On success it opens
 * LoginCodeActivity and closes itself. On error it stays open and shows the server's message in a
 * toast.
 */
package com.belvatia.activity.ui.login.onestep

import android.os.Bundle
import com.belvatia.activity.http.repository.CommonRepository
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.activity.ui.login.verify.LoginCodeActivity
import com.belvatia.xxb.english.R
import kotlinx.android.synthetic.main.activity_phone_login.*

/**
 * Part of the one-step sign-in stand-in (ShanyanLoginHelper): the phone-number step that the
 * carrier's page would otherwise give. It asks the server for a code and goes on to
 * LoginCodeActivity with the phone and the "needFinish" flag that login() was given.
 */
class PhoneLoginActivity : BaseActivity() {

    override fun provideLayout(): Int = R.layout.activity_phone_login

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        phone_login_btn.setOnClickListener {
            val phone = phone_login_et.text.toString().trim()
            // needFinish is passed as both isGoToMainActivity and needClearOtherActivity. True
            // leads to MainActivity with the screens above it cleared; false lets the code screen
            // simply finish back.
            val needFinish = intent.getBooleanExtra("needFinish", false)
            // The loading indicator stays until one of the two callbacks hides it.
            showLoading()
            // The trimmed input is sent as it is, with no local format check.
            CommonRepository.getInstance().requestVerifyCode(this, phone, null, false, onResponse = {
                hideLoading()
                LoginCodeActivity.start(this, phone, isGoToMainActivity = needFinish, needClearOtherActivity = needFinish)
                finish()
            }, onError = {
                hideLoading()
                toast(it.msg)
            })
        }
    }
}
