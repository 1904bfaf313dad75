/*
 * Shows a placeholder page for speaking practice: it sets the speaking title and prints the
 * content id it was started with into the module text.
 */
package com.belvatia.activity.ui.speaking.answer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.xxb.english.R
import kotlinx.android.synthetic.main.activity_class_module.*

/**
 * Speaking practice for one class content (content type 5).
 */
class SpeakingAnswerActivity : BaseActivity() {

    companion object {
        /**
         * A null context starts nothing.
         */
        fun start(context: Context?, contentId: Int) {
            if (context == null) return
            val intent = Intent(context, SpeakingAnswerActivity::class.java)
            intent.putExtra("contentId", contentId)
            context.startActivity(intent)
        }
    }

    override fun provideLayout(): Int = R.layout.activity_class_module

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(getString(R.string.clazz_speaking_title))
        // A missing contentId extra is shown as -1.
        moduleText.text = getString(R.string.clazz_module_content_id, intent.getIntExtra("contentId", -1))
    }
}
