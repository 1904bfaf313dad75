/*
 * Maps scores to star counts by fixed thresholds, one set for ordinary answers and a lower set for
 * spoken answers.
 */
package com.belvatia.activity.data.source

/** Turns a 0..100 score into the 0..3 stars the result and class screens show. */
object ScoreStarMapper {

    /**
     * For example, 95 gives 3, 75 gives 2 and 30 gives 1, while 0 or any negative score gives 0.
     */
    fun scoreToStars(score: Int): Int = when {
        score >= 90 -> 3
        score >= 60 -> 2
        score > 0 -> 1
        else -> 0
    }

    /** Spoken answers are scored by speech evaluation, which rarely reaches the top, so the bar is lower. */
    fun speakingScoreToStars(score: Int): Int = when {
        score >= 80 -> 3
        score >= 50 -> 2
        score > 0 -> 1
        else -> 0
    }
}
