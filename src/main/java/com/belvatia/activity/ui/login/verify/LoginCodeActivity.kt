/*
 * Connects the code sign-in screen to LoginCodePresenter. The buttons call requestCode and login,
 * and the presenter answers through the LoginCodeView methods showPhone, clear, onAccountLocked
 * and navigateAfterLogin. A shared VerifyCodeTimer drives the resend button's countdown. The timer
 * has a single listener slot, so this screen claims it in onCreate and releases it in onDestroy
 * only while it still holds it.
 */
package com.belvatia.activity.ui.login.verify

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.activity.ui.main.MainActivity
import com.belvatia.activity.ui.service.QiyuMessageActivity
import com.belvatia.activity.utils.VerifyCodeTimer
import com.belvatia.activity.widget.dialog.ConfirmDialog
import kotlinx.android.synthetic.main.activity_login_code.*

/**
 * Sign-in with a verification code sent to the phone in the "phone" extra. LoginCodePresenter reads
 * the extras, sends codes and signs in; after sign-in the screen goes to MainActivity when
 * "isGoToMainActivity" is set (clearing the screens above it unless "needClearOtherActivity" is
 * false), otherwise back to where it was opened from.
 */
class LoginCodeActivity : BaseActivity(), LoginCodeView {

    companion object {
        /**
         * A codeId or fromType of -1 means none was given. needClearOtherActivity defaults to
         * true, so a caller that only sets isGoToMainActivity gets a cleared stack.
         */
        fun start(
            context: Context,
            phone: String?,
            codeId: Int = -1,
            fromType: Int = -1,
            isGoToMainActivity: Boolean = false,
            needClearOtherActivity: Boolean = true
        ) {
            context.startActivity(Intent(context, LoginCodeActivity::class.java).apply {
                putExtra("phone", phone)
                putExtra("codeId", codeId)
                putExtra("fromType", fromType)
                putExtra("isGoToMainActivity", isGoToMainActivity)
                putExtra("needClearOtherActivity", needClearOtherActivity)
                // A non-activity context, such as the application, needs a new task for
                // startActivity to work.
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }
    }

    // Assigned in onCreate before any click listener can fire.
    private lateinit var presenter: LoginCodePresenter

    private val timerListener = object : VerifyCodeTimer.Listener {
        override fun onTick(secondsLeft: Int) {
            login_code_send_tv.isEnabled = false
            // Shows the remaining seconds, e.g. 59 gives "59s后重新获取". The button stays disabled for
            // the whole countdown.
            login_code_send_tv.text = "${secondsLeft}s后重新获取"
        }

        override fun onFinish() {
            // Re-enabled with the resend text once the countdown ends.
            login_code_send_tv.isEnabled = true
            login_code_send_tv.text = "重新获取"
        }
    }

    override fun provideLayout(): Int = com.belvatia.xxb.english.R.layout.activity_login_code

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle("验证码登录页")
        presenter = LoginCodePresenter(this, this)
        // false asks for an SMS code; the voice button below passes true for a call.
        login_code_send_tv.setOnClickListener { presenter.requestCode(false) }
        login_code_voice_tv.setOnClickListener { presenter.requestCode(true) }
        login_code_login_btn.setOnClickListener {
            val code = login_code_et.text.toString().trim()
            // An empty trimmed code only shows a toast and never reaches the presenter.
            if (code.isEmpty()) toast("请输入验证码") else presenter.login(code)
        }
        // Claimed before presenter.start(), so any tick from then on updates this screen's button.
        VerifyCodeTimer.getInstance().listener = timerListener
        presenter.start()
    }

    override fun onDestroy() {
        // Cleared only if still ours. A later code screen may have taken the slot, and clearing it
        // would stop that screen's countdown.
        if (VerifyCodeTimer.getInstance().listener === timerListener) VerifyCodeTimer.getInstance().listener = null
        presenter.onDetach()
        super.onDestroy()
    }

    override fun showPhone(phone: String) {
        login_code_phone_tv.text = "验证码已发送至 $phone"
    }

    override fun onAccountLocked() {
        ConfirmDialog(this).apply {
            setMessage("账户已锁定，如需解锁请联系客服")
            setNegativeButton("知道了", null)
            setPositiveButton("联系客服") { QiyuMessageActivity.launch(this@LoginCodeActivity, null) }
            show()
        }
    }

    override fun clear() {
        login_code_et.setText("")
    }

    // Without isGoToMainActivity the screen just finishes, returning to whatever opened it.
    override fun navigateAfterLogin() {
        if (intent.getBooleanExtra("isGoToMainActivity", false)) {
            startActivity(Intent(this, MainActivity::class.java).apply {
                if (intent.getBooleanExtra("needClearOtherActivity", true)) {
                    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity in the task
                    // forward, reused, and removes the screens above it.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
            })
        }
        // Runs in both branches, so this screen never stays on the stack after sign-in.
        finish()
    }
}
