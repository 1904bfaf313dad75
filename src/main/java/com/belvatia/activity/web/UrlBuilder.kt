/*
 * Builds the class-content H5 address from the content, the class screen's intent extras and the
 * current user's id.
 */
package com.belvatia.activity.web

import com.belvatia.activity.AppLike
import com.belvatia.activity.config.ApiConfig
import com.belvatia.activity.ui.subject.clazz.SubjectClassActivity

object UrlBuilder {

    /**
     * The H5 page of a class content: kind 3 is composition, 4 spoken language. The class screen,
     * when given, adds the subject, book and class it was opened with.
     */
    @JvmStatic
    fun buildUrl(contentId: Int, kind: Int, activity: SubjectClassActivity?): String {
        val intent = activity?.intent
        // Without a screen or extras the page gets subject 1 and book and class -1. For example,
        // buildUrl(7, 3, null) ends with content_id=7&type=3&subject=1&book_id=-1&class_id=-1 and
        // then the user id.
        val subject = intent?.getIntExtra("subject", 1) ?: 1
        val bookId = intent?.getIntExtra("bookId", -1) ?: -1
        val classId = intent?.getIntExtra("classId", -1) ?: -1
        return ApiConfig.url("h5/class/content") +
                "?content_id=$contentId&type=$kind&subject=$subject&book_id=$bookId&class_id=$classId" +
                "&user_id=${AppLike.getUser().getId()}"
    }
}
