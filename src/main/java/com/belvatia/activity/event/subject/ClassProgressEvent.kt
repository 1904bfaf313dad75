package com.belvatia.activity.event.subject

/** A class of a book was finished: progress 1 all contents done, 2 also every video at 100. */
data class ClassProgressEvent(val bookId: Int, val classId: Int, val progress: Int)
