/*
 * Stores the last listened text section id in the default MMKV instance, reading -1 when none was
 * saved; one lazily created shared instance serves all callers.
 */
package com.belvatia.activity.ui.story.play.base

import com.tencent.mmkv.MMKV

class PlayerConfig {

    companion object {

        @get:JvmName("instanceProperty")
        val instance by lazy {
            PlayerConfig()
        }

        @JvmName("instanceOf")
        fun getInstance() = instance

    }

    /**
     * 获取上次听文章小节id
     */
    fun getLastListenTextSectionId() = MMKV.defaultMMKV().decodeInt("xxb_last_listen_text_section_id", -1)

    /**
     * 设置上次听文章小节id
     */
    fun setLastListenTextSectionId(sectionId: Int) {
        MMKV.defaultMMKV().encode("xxb_last_listen_text_section_id", sectionId)
    }
}
