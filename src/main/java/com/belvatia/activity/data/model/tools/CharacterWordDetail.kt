/*
 * Describes one character inside the BaseBean envelope. Gson fills Data's string fields from the
 * reply's keys, and several of those strings hold JSON text. The @Transient fields are skipped by
 * Gson and stay empty or null until code parses the strings into them. The nested classes are the
 * item shapes of those parsed lists.
 */
package com.belvatia.activity.data.model.tools

import android.graphics.PointF
import com.belvatia.activity.data.model.BaseBean
import com.google.gson.annotations.SerializedName

/**
 * How one character is written and said. The server sends strokes, medians, audios and meanings
 * as JSON text; the presenter parses them into the transient lists.
 */
class CharacterWordDetail(val data: Data) : BaseBean() {

    class Data(
        val word: String? = null,
        val pinyin: String? = null,
        /** Stroke names joined by ",". */
        val stroke: String? = null,
        @SerializedName("word_audio")
        val wordAudio: String? = null,
        @SerializedName("audios")
        val audiosString: String? = null,
        @SerializedName("medians")
        val medianDataString: String? = null,
        @SerializedName("ori_medians")
        val oriMedianDataString: String? = null,
        @SerializedName("strokes")
        val strokeDataString: String? = null,
        @SerializedName("word_meaning")
        val wordMeaningString: String? = null
    ) {
        /**
         * Gson neither reads nor writes transient fields, so these keep their initial values after
         * parsing and are left out if Data is serialized.
         */
        @Transient
        var audios: MutableList<StrokeAudio> = mutableListOf()
        /**
         * Unlike audios and strokes, this starts as null rather than empty, so readers must check
         * it before use.
         */
        @Transient
        var medians: MutableList<MutableList<PointF>>? = null
        @Transient
        var oriMedians: MutableList<String>? = null
        @Transient
        var strokes: MutableList<String> = mutableListOf()
        @Transient
        var wordMeaning: List<WordMeaning> = emptyList()
        @Transient
        var strokeNames: List<String> = emptyList()
    }

    data class WordMeaning(val pinyin: String? = null, val meaning: String? = null)

    /** The audio that names a stroke. */
    data class StrokeAudio(val name: String? = null, val audio: String? = null)
}
