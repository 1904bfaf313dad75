/*
 * Opens a fixed service screen and sets its toolbar title from the launch intent.
 */
package com.belvatia.activity.ui.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.xxb.english.R

/**
 * Stand-in for the customer-service chat (an outside chat service): a plain screen that says the
 * chat is provided there. [launch]'s title names the page, "在线客服" when null.
 */
class QiyuMessageActivity : BaseActivity() {

    companion object {
        private const val KEY_TITLE = "title"

        fun launch(context: Context, title: String?) {
            context.startActivity(Intent(context, QiyuMessageActivity::class.java).apply {
                putExtra(KEY_TITLE, title)
                // Starting an activity from a context that is not an Activity needs
                // FLAG_ACTIVITY_NEW_TASK. An Activity context keeps the new screen in the caller's
                // task.
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }
    }

    override fun provideLayout(): Int = R.layout.activity_qiyu_message

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null or absent title extra falls back to the service-title string resource.
        setToolbarTitle(intent.getStringExtra(KEY_TITLE) ?: getString(R.string.main_service_title))
    }
}
