/*
 * Parses story and listen texts into display lines. Both parsers are called on a throwaway
 * instance and leave it unchanged. They return new instances built through the secondary
 * constructor.
 */
package com.belvatia.activity.data.model.tools

import com.belvatia.activity.utils.DurationFormatter

/**
 * One line of a story or listen text: its start time as "mm:ss" and its text. getList parses
 * timed lyrics ("[mm:ss]" or "[mm:ss.xx]" before each line, several marks allowed on one line);
 * initAndGetItem splits plain text into its non-blank lines, all at "00:00".
 */
class StoryLrcTransformer() {

    var time: String = "00:00"
    var text: String = ""

    constructor(time: String, text: String) : this() {
        this.time = time
        this.text = text
    }

    fun getList(content: String): ArrayList<StoryLrcTransformer> {
        val lines = ArrayList<Pair<Int, String>>()
        content.lines().forEach { line ->
            val marks = TIME_MARK.findAll(line).toList()
            // Lines with no time mark are dropped, such as blank lines or tags like "[ti:Title]".
            if (marks.isEmpty()) return@forEach
            // The text is everything after the last mark, so "[00:12][01:05]Hello" gives "Hello"
            // at both 12 s and 65 s.
            val text = line.substring(marks.last().range.last + 1).trim()
            marks.forEach { mark ->
                val seconds = mark.groupValues[1].toInt() * 60 + mark.groupValues[2].toInt()
                lines.add(seconds to text)
            }
        }
        // sortedBy is stable, so lines that share a second keep the order they had in the text.
        return lines.sortedBy { it.first }
            .mapTo(ArrayList()) { StoryLrcTransformer(DurationFormatter.formatTime(it.first.toLong()), it.second) }
    }

    fun initAndGetItem(content: String): ArrayList<StoryLrcTransformer> =
        content.lines().map { it.trim() }.filter { it.isNotEmpty() }
            .mapTo(ArrayList()) { StoryLrcTransformer("00:00", it) }

    companion object {
        private val TIME_MARK = Regex("""\[(\d{1,3}):(\d{1,2})(?:[.:]\d{1,3})?]""")
    }
}
