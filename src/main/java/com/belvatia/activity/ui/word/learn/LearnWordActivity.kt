/*
 * Opens the class-module layout for a content id, with the toolbar titled by the caller.
 */
package com.belvatia.activity.ui.word.learn

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.xxb.english.R
import kotlinx.android.synthetic.main.activity_class_module.*

/**
 * Word writing for one class content (content type 3), titled with the class it belongs to.
 */
class LearnWordActivity : BaseActivity() {

    companion object {
        /**
         * A null context starts nothing; the id and title travel as the "contentId" and "title"
         * extras read in onCreate.
         */
        fun start(context: Context?, contentId: Int, title: String) {
            if (context == null) return
            val intent = Intent(context, LearnWordActivity::class.java)
            intent.putExtra("contentId", contentId)
            intent.putExtra("title", title)
            context.startActivity(intent)
        }
    }

    override fun provideLayout(): Int = R.layout.activity_class_module

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = intent.getStringExtra("title").orEmpty()
        // A missing or empty title falls back to the default word-writing title.
        setToolbarTitle(title.ifEmpty { getString(R.string.clazz_word_title) })
        // Shows the content id in the module text; -1 means the extra was never set.
        moduleText.text = getString(R.string.clazz_module_content_id, intent.getIntExtra("contentId", -1))
    }
}
