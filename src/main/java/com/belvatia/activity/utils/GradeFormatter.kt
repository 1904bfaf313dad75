/*
 * Maps grade codes to Chinese grade names, filling the table lazily on first use.
 */
package com.belvatia.activity.utils

object GradeFormatter {

    private val labels = HashMap<Int, String>()

    /**
     * Grade codes 1-6 are primary school, 7-9 junior and 10-12 senior middle school.
     */
    @JvmStatic
    fun init() {
        if (labels.isNotEmpty()) return
        // Codes are the list position plus one: 1 is the first label, 7 the seventh and 12 the
        // last.
        listOf("一年级", "二年级", "三年级", "四年级", "五年级", "六年级", "初一", "初二", "初三", "高一", "高二", "高三")
            .forEachIndexed { index, label -> labels[index + 1] = label }
    }

    /**
     * Null for an unknown grade code.
     */
    @JvmStatic
    fun format(grade: Int?): String? {
        // Runs init on every call, so format works without setup; a null or unknown code finds
        // nothing and gives null.
        init()
        return labels[grade]
    }
}
