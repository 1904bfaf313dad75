/*
 * Answer for one class video. Data bundles the video's files, the timed question sets and the
 * pre-roll package. Every part is Parcelable, so the whole answer can be passed in an Intent or
 * Bundle.
 */
package com.belvatia.activity.data.model.course

import android.os.Parcelable
import com.belvatia.activity.data.model.BaseBean
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/** A class video: its files, the questions shown while it plays, and its pre-roll package. */
class CourseVideoBean(val data: Data) : BaseBean() {

    @Parcelize
    data class Data(
        @SerializedName("video_info")
        val videoInfo: VideoInfo,
        @SerializedName("video_question")
        val videoQuestion: List<VideoQuestionWrapper>? = null,
        @SerializedName("video_dot_zip_info")
        val videoDotZipInfo: DotZipInfo? = null
    ) : Parcelable

    /** hdUrl/sdUrl are the high and standard definition files; size in bytes. */
    @Parcelize
    data class VideoInfo(
        val id: Int,
        @SerializedName("hd_url")
        val hdUrl: String? = null,
        @SerializedName("sd_url")
        val sdUrl: String? = null,
        val size: Long = 0,
        val title: String? = null,
        /** Seconds. */
        val length: Int = 0,
        @SerializedName("vip_only")
        val vipOnly: Boolean = false
    ) : Parcelable

    /** The pre-roll package (a zip of clips) played before the video. */
    @Parcelize
    data class DotZipInfo(val url: String? = null, val md5: String? = null) : Parcelable

    /** Questions shown when playback reaches start (seconds); they must be answered by end. */
    @Parcelize
    data class VideoQuestionWrapper(
        val questions: List<VideoQuestion> = emptyList(),
        val start: Long = 0,
        val end: Long = 0
    ) : Parcelable

    /**
     * Every field has a default, so a question with missing fields still parses, with null options
     * and answer.
     */
    @Parcelize
    data class VideoQuestion(
        val qid: Int = 0,
        val title: String? = null,
        val options: List<String>? = null,
        val answer: String? = null
    ) : Parcelable

    /** Analytics properties of the video's course; lastResumeSeconds is when playback last resumed. */
    @Parcelize
    data class SensorProperties(
        var lastResumeSeconds: Int = -1,
        val courseId: Int = 0,
        val subsectionId: Int = 0,
        val subsectionName: String? = null,
        val courseType: Int = 0,
        val length: Int = 0,
        val isTodayCourse: Boolean = false
    ) : Parcelable
}
