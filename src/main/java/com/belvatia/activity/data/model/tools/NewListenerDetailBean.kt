/*
 * Holds a lesson-detail payload parsed with Gson's SerializedName keys: a list of lessons whose
 * text is split into paragraphs and sentences, plus optional following and preceding text info.
 * Every nested model except LocalSentence implements Parcelable by hand, so the Data tree can be
 * written to an Android Parcel and rebuilt from it. Each writeToParcel must write fields in
 * exactly the order its CREATOR reads them. Nullable values are preceded by a 1/0 presence flag,
 * and lists by their size. LocalSentence and LocalParagraph are mutable holders with no JSON keys,
 * and getShowContent flattens a lesson's paragraphs into display text.
 */
package com.belvatia.activity.data.model.tools

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.belvatia.activity.data.model.BaseBean

/**
 * Wraps the parsed payload in a single Data field; this outer class is not Parcelable itself, so
 * only its Data can go into a Parcel.
 */
class NewListenerDetailBean(val data: Data) : BaseBean() {
    /**
     * Top-level payload: the lesson list plus optional following and preceding text info;
     * currentPlayLessonPosition is a mutable field with no SerializedName key and travels through
     * the parcel as the last int.
     */
    data class Data(
        @SerializedName("total_lesson")
        val totalLesson: List<Lesson>,
        @SerializedName("next_text_info")
        val nextInfo: SubjectClassContentBean.Content?,
        @SerializedName("previous_text_info")
        val preInfo: SubjectClassContentBean.Content?,
        var currentPlayLessonPosition: Int = 0
    ) : Parcelable {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Data> = object : Parcelable.Creator<Data> {
                // Rebuilds Data in the order writeToParcel wrote it: a lesson count and that many
                // lessons, a presence flag before each optional Content, then the position. Kotlin
                // evaluates constructor arguments left to right, which keeps these reads in
                // sequence; reordering the arguments would misalign the stream.
                override fun createFromParcel(source: Parcel): Data = with(source) {
                    return Data(
                        ArrayList<Lesson>().apply { repeat(readInt()) { add(Lesson.CREATOR.createFromParcel(this@with)) } },
                        if (readInt() == 0) null else SubjectClassContentBean.Content.CREATOR.createFromParcel(this),
                        if (readInt() == 0) null else SubjectClassContentBean.Content.CREATOR.createFromParcel(this),
                        readInt()
                    )
                }

                override fun newArray(size: Int): Array<Data?> {
                    return arrayOfNulls(size)
                }
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Writes fields in the order the CREATOR reads them. For example, two lessons with
         * nextInfo set and preInfo null produce 2, lesson, lesson, 1, nextInfo's fields, 0,
         * currentPlayLessonPosition.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            with(dest) {
                writeInt(totalLesson.size)
                // Lessons are written back to back with no per-item flag, because the list type is
                // non-null and the count already tells the reader how many follow.
                totalLesson.forEach { it.writeToParcel(this, 0) }
                // The 1 or 0 tells the reader whether a Content follows; a null writes only the 0.
                if (nextInfo != null) {
                    writeInt(1)
                    nextInfo.writeToParcel(this, 0)
                } else {
                    writeInt(0)
                }
                if (preInfo != null) {
                    writeInt(1)
                    preInfo.writeToParcel(this, 0)
                } else {
                    writeInt(0)
                }
                writeInt(currentPlayLessonPosition)
            }
        }
    }

    /**
     * One lesson: counts, text and audio length from JSON, plus subject and isShowYi, which have
     * defaults and no SerializedName key.
     */
    data class Lesson(
        @SerializedName("total_text_number")
        val totalTextNumber: Int,
        @SerializedName("need_learn_text")
        val needLearnText: Int,
        @SerializedName("text_data")
        val textData: TextData,
        @SerializedName("audio_length")
        val audioLength: Long,
        var subject: Int = 1,
        var isShowYi: Boolean = false
    ) : Parcelable {
        /**
         * Builds one display string from all paragraphs: each paragraph gets an optional
         * two-character indent, then its sentences joined with no separator, then a blank line.
         * With indentType 1, type 1 and one paragraph of sentences "A" and "B", the result is two
         * full-width spaces followed by "AB\n\n"; with type 2 it is just "AB\n\n". A null
         * paragraph list gives an empty string.
         */
        fun getShowContent(indentType: Int, type: Int = 1): String {
            val paragraphs = textData.paragraph
            val sb = StringBuilder()
            paragraphs?.forEach { paragraph ->
                // type 2 gets no indentation; indentType 1 uses full-width spaces
                if (type != 2) {
                    // Any indentType other than 1 falls back to two ordinary spaces.
                    if (indentType == 1) {
                        sb.append("\u3000")
                        sb.append("\u3000")
                    } else {
                        sb.append(" ")
                        sb.append(" ")
                    }
                }
                paragraph.sentenceList.forEach {
                    sb.append(it.sentenceText)
                }
                // Two newlines leave an empty line between paragraphs, and also after the last
                // one.
                sb.append("\n")
                sb.append("\n")
            }

            return sb.toString()
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Lesson> = object : Parcelable.Creator<Lesson> {
                override fun createFromParcel(source: Parcel): Lesson = with(source) {
                    // Arguments are read left to right in the order writeToParcel writes them: two
                    // ints, the nested TextData, a long, subject, and isShowYi stored as an int
                    // where any nonzero value means true.
                    return Lesson(readInt(), readInt(), TextData.CREATOR.createFromParcel(this), readLong(), readInt(), readInt() != 0)
                }

                override fun newArray(size: Int): Array<Lesson?> {
                    return arrayOfNulls(size)
                }
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            with(dest) {
                writeInt(totalTextNumber)
                writeInt(needLearnText)
                textData.writeToParcel(this, 0)
                writeLong(audioLength)
                writeInt(subject)
                writeInt(if (isShowYi) 1 else 0)
            }
        }

        /**
         * Text of a lesson; paragraph, auth and courseTextType are nullable.
         */
        data class TextData(
            @SerializedName("audio_url")
            val audioUrl: String,
            @SerializedName("text_data_id")
            val textDataId: Int,
            @SerializedName("title")
            val title: String,
            @SerializedName("text_location")
            val textLocation: Int,
            @SerializedName("text")
            val paragraph: List<Paragraph>?,
            @SerializedName("auth")
            val auth: String?,
            @SerializedName("coursetext_type")
            val courseTextType: Int?
        ) : Parcelable {
            companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<TextData> = object : Parcelable.Creator<TextData> {
                    override fun createFromParcel(source: Parcel): TextData = with(source) {
                        // Mirrors writeToParcel: the paragraph list and courseTextType each start
                        // with a presence flag, and the list's flag is followed by its size; auth
                        // goes through readString directly with no flag.
                        return TextData(
                            readString(),
                            readInt(),
                            readString(),
                            readInt(),
                            if (readInt() == 0) null else ArrayList<Paragraph>().apply { repeat(readInt()) { add(Paragraph.CREATOR.createFromParcel(this@with)) } },
                            readString(),
                            if (readInt() == 0) null else readInt()
                        )
                    }

                    override fun newArray(size: Int): Array<TextData?> {
                        return arrayOfNulls(size)
                    }
                }
            }

            override fun describeContents(): Int {
                return 0
            }

            override fun writeToParcel(dest: Parcel, flags: Int) {
                with(dest) {
                    writeString(audioUrl)
                    writeInt(textDataId)
                    writeString(title)
                    writeInt(textLocation)
                    // For three paragraphs this writes 1, 3 and then the three paragraphs; a null
                    // list writes only 0, which the reader turns back into null.
                    if (paragraph != null) {
                        writeInt(1)
                        writeInt(paragraph.size)
                        paragraph.forEach { it.writeToParcel(this, 0) }
                    } else {
                        writeInt(0)
                    }
                    writeString(auth)
                    // A flag is needed because a bare int cannot represent null; null writes 0
                    // alone, and a value writes 1 then the value.
                    if (courseTextType != null) {
                        writeInt(1)
                        writeInt(courseTextType)
                    } else {
                        writeInt(0)
                    }
                }
            }
        }

        /**
         * A paragraph of sentences from JSON; localParagraph is a mutable slot with a null default
         * and no SerializedName key.
         */
        data class Paragraph(
            @SerializedName("paragraph_index")
            val paragraphIndex: Int,
            @SerializedName("sentence_list")
            val sentenceList: List<Sentence>,
            var localParagraph: LocalParagraph? = null
        ) : Parcelable {
            companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<Paragraph> = object : Parcelable.Creator<Paragraph> {
                    override fun createFromParcel(source: Parcel): Paragraph = with(source) {
                        return Paragraph(
                            readInt(),
                            ArrayList<Sentence>().apply { repeat(readInt()) { add(Sentence.CREATOR.createFromParcel(this@with)) } },
                            if (readInt() == 0) null else LocalParagraph.CREATOR.createFromParcel(this)
                        )
                    }

                    override fun newArray(size: Int): Array<Paragraph?> {
                        return arrayOfNulls(size)
                    }
                }
            }

            override fun describeContents(): Int {
                return 0
            }

            /**
             * Writes the index, the sentence count and the sentences, then a presence flag for
             * localParagraph. When it is set, LocalParagraph writes its own marker after this
             * flag, so the reader consumes two ints before creating a new LocalParagraph.
             */
            override fun writeToParcel(dest: Parcel, flags: Int) {
                with(dest) {
                    writeInt(paragraphIndex)
                    writeInt(sentenceList.size)
                    sentenceList.forEach { it.writeToParcel(this, 0) }
                    if (localParagraph == null) {
                        writeInt(0)
                    } else {
                        writeInt(1)
                        localParagraph?.writeToParcel(this, 0)
                    }
                }
            }
        }

        /**
         * One sentence; only translate is nullable, and both time marks are kept as strings.
         */
        data class Sentence(
            @SerializedName("sentence_text")
            val sentenceText: String,
            @SerializedName("translate")
            val translate: String?,
            @SerializedName("sentence_index")
            val sentenceIndex: Int,
            @SerializedName("end_time_mark")
            val endTimeMark: String,
            @SerializedName("time_mark")
            val timeMark: String
        ) : Parcelable {
            companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<Sentence> = object : Parcelable.Creator<Sentence> {
                    // Reads the five fields in the order they were written, with the strings going
                    // through readString.
                    override fun createFromParcel(source: Parcel): Sentence = with(source) {
                        return Sentence(readString(), readString(), readInt(), readString(), readString())
                    }

                    override fun newArray(size: Int): Array<Sentence?> {
                        return arrayOfNulls(size)
                    }
                }
            }

            override fun describeContents(): Int {
                return 0
            }

            /**
             * The order here (text, translate, index, end mark, start mark) must match the
             * constructor argument order in the CREATOR.
             */
            override fun writeToParcel(dest: Parcel, flags: Int) {
                with(dest) {
                    writeString(sentenceText)
                    writeString(translate)
                    writeInt(sentenceIndex)
                    writeString(endTimeMark)
                    writeString(timeMark)
                }
            }
        }

        /**
         * Mutable holder not tied to JSON or to parcels; the index, time and count fields start at
         * -1, and positions and line values start at 0, until a caller assigns them.
         */
        class LocalSentence {
            var startIndexInParagraph = 0
            var endIndexInParagraph = 0

            var startIndex = 0
            var endIndex = 0
            var startLinesInParagraph = 0f
            var userLinesInParagraph = 0f
            var sentenceText = ""
            var translate: String? = ""
            var sentenceIndex = -1
            var endTime = -1	//结束时间
            var startTime = -1	//开始时间
            var currentSentenceInTotalPosition = -1
            var singleSentenceCount = -1
        }

        /**
         * Mutable holder whose state is not parceled: writeToParcel emits only a marker int, so
         * after a round trip through a Paragraph every field comes back at its default.
         */
        class LocalParagraph() : Parcelable {
            var totalLines = 0f
            var paragraphIndex = 0
            var sentenceList: ArrayList<LocalSentence> = arrayListOf()
            var paragraphContent = ""
            var paragraphStartTime = -1
            var paragraphEndTime = -1
            var singleLineHeight = 0
            var isPlaying = false
            var isOverShowRect = false

            override fun describeContents(): Int {
                return 0
            }

            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.writeInt(1)  // 占位
            }

            companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<LocalParagraph> = object : Parcelable.Creator<LocalParagraph> {
                    // Reads the marker written by writeToParcel; a 0 yields null, and any other
                    // value yields a fresh LocalParagraph with default fields.
                    override fun createFromParcel(source: Parcel): LocalParagraph? = with(source) {
                        return if (source.readInt() == 0) {
                            null
                        } else {
                            LocalParagraph()
                        }
                    }

                    override fun newArray(size: Int): Array<LocalParagraph?> {
                        return arrayOfNulls(size)
                    }
                }
            }
        }
    }

    /**
     * Three optional flags about the next lesson; each field is nullable so that a missing JSON
     * key stays distinguishable from false or 0.
     */
    data class NextLessonInfo(
        @SerializedName("vip_only")
        val vipOnly: Boolean?,
        @SerializedName("next_content_id")
        val nextContentId: Int?,
        @SerializedName("locked")
        val locked: Boolean?
    ) : Parcelable {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<NextLessonInfo> = object : Parcelable.Creator<NextLessonInfo> {
                // Each presence flag is read first, and the value is read only when the flag is
                // nonzero, matching writeToParcel.
                override fun createFromParcel(source: Parcel): NextLessonInfo = with(source) {
                    return NextLessonInfo(
                        if (readInt() == 0) null else readInt() != 0,
                        if (readInt() == 0) null else readInt(),
                        if (readInt() == 0) null else readInt() != 0
                    )
                }

                override fun newArray(size: Int): Array<NextLessonInfo?> {
                    return arrayOfNulls(size)
                }
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Every field is written as a presence flag followed by its value when present, with
         * booleans stored as 1 or 0. For vipOnly false, nextContentId null and locked true, the
         * ints are 1, 0, 0, 1, 1.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            with(dest) {
                if (vipOnly == null) {
                    writeInt(0)
                } else {
                    writeInt(1)
                    writeInt(if (vipOnly == true) 1 else 0)
                }
                if (nextContentId == null) {
                    writeInt(0)
                } else {
                    writeInt(1)
                    writeInt(nextContentId)
                }
                if (locked == null) {
                    writeInt(0)
                } else {
                    writeInt(1)
                    writeInt(if (locked == true) 1 else 0)
                }
            }
        }
    }
}
