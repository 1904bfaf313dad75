package com.belvatia.activity.ui.questions

import android.os.Parcelable

/**
 * Put in a question page's arguments ("subjectExamListener") when the page is part of a subject
 * exam or exercise: such a page may move on while it is still being answered.
 */
interface ISubjectExamToClozeAndReadingListener : Parcelable
