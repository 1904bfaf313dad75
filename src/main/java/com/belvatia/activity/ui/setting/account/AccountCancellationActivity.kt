/*
 * Account cancellation screen. Its action button stays disabled until the agreement checkbox is
 * checked. When enabled, a tap opens QiyuMessageActivity, and it also shows a description that
 * includes the app name.
 */
package com.belvatia.activity.ui.setting.account

import android.os.Bundle
import android.widget.CheckBox
import android.widget.TextView

import com.belvatia.activity.AppLike
import com.belvatia.activity.R
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.activity.ui.service.QiyuMessageActivity
import com.belvatia.activity.widget.XXBButton

class AccountCancellationActivity : BaseActivity() {

    override fun provideLayout(): Int = com.belvatia.xxb.english.R.layout.activity_account_cancellation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle("账户注销页")
        setToolbarTitle(getString(com.belvatia.xxb.english.R.string.account_cancellation))

        // The button starts disabled, and the checkbox listener below copies each checked change
        // into it.
        findViewById<XXBButton>(R.id.account_cancellation_tv).setEnable(false)
        findViewById<CheckBox>(R.id.account_cancellation_select_cb).setOnCheckedChangeListener { compoundButton, checked ->
            findViewById<XXBButton>(R.id.account_cancellation_tv).setEnable(checked)
        }
        findViewById<XXBButton>(R.id.account_cancellation_tv).setOnClickListener {
            // The click handler checks getEnable again, so a tap while the box is unchecked shows
            // a toast instead of launching the message screen.
            if (findViewById<XXBButton>(R.id.account_cancellation_tv).getEnable()) {
                QiyuMessageActivity.launch(this@AccountCancellationActivity, null)
            } else {
                toast("您尚未选择相关协议")
            }
        }

        val txt = "1.无法登录\n注销后，您将无法登录${AppLike.getInstance().getAppName()}。\n\n2.信息抹除，无法恢复\n注销后将永久删除账号内的所有信息包括不限于已购会员、学习记录、个人资料等。"
        // The safe call means the text is simply skipped if the layout has no des_tv view.
        findViewById<TextView>(R.id.des_tv)?.text = txt
    }
}
