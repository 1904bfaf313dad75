/*
 * Drives SelectCharacterActivity through characters 一, 二 and 三 of content 111111, using detail
 * data from StubServer. click taps a view and waits for the word label to change. shownDetail
 * reads the fragment's private detail field by reflection to check what was parsed. The middle of
 * the test holds the detail request for 三 and steps back, to check that a late answer cannot
 * replace the character on screen. At the end the characters are marked learnt and the server
 * score is checked.
 */
package com.belvatia.activity.ui.index.character

import android.graphics.PointF
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.belvatia.activity.AppTest
import com.belvatia.activity.R
import com.belvatia.activity.data.model.tools.CharacterWordDetail
import com.belvatia.activity.network.ApiClient
import com.belvatia.activity.ui.index.character.select.SelectCharacterActivity
import com.belvatia.activity.ui.word.knowcharacterstool.charactersdetail.KnowCharactersDetailFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import server.StubServer
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class SelectCharacterTest : AppTest() {

    private lateinit var activity: SelectCharacterActivity

    /**
     * A missing view gives the text "null" rather than an exception, so waits on it simply keep
     * polling.
     */
    private fun text(id: Int) = activity.findViewById<TextView>(id)?.text.toString()

    private fun click(id: Int, thenWord: String) {
        activity.findViewById<View>(id).performClick()
        assertTrue(idleUntil { text(R.id.charWordTv) == thenWord })
    }

    /** What the presenter parsed for the character on screen. */
    private fun shownDetail(): CharacterWordDetail.Data {
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<KnowCharactersDetailFragment>().single()
        // The field is private, so it is made accessible before it is read.
        return KnowCharactersDetailFragment::class.java.getDeclaredField("detail").apply { isAccessible = true }.get(fragment) as CharacterWordDetail.Data
    }

    @Test
    fun charactersAreParsedSteppedThroughAndCompleted() {
        // 111111: the type-10 content of class 1111 (characters 一, 二, 三).
        activity = startedBy<SelectCharacterActivity> { SelectCharacterActivity.start(it, -1, 111111) }.get()
        assertTrue(idleUntil { text(R.id.charWordTv) == "一" })
        assertEquals(listOf("一", "1/3", "yī", "笔画（1）：横", "最小的正整数。"),
            listOf(R.id.selectCharTitleTv, R.id.selectCharIndexTv, R.id.charPinyinTv, R.id.charStrokeTv, R.id.charMeaningTv).map { text(it) })
        shownDetail().run {
            // The server also sends the yí meaning; only the character's own pinyin is kept.
            assertEquals(listOf("yī"), wordMeaning.map { it.pinyin })
            assertEquals(listOf("横"), audios.map { it.name })
            assertEquals(listOf(listOf(PointF(160f, 512f), PointF(512f, 512f), PointF(864f, 512f))), medians)
            // oriMedians stays as the raw strings sent, while medians are parsed into points.
            assertEquals(listOf("1"), oriMedians)
            assertEquals(1, strokes.size)
        }
        // On the first character the previous button is hidden but still takes up its space.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.charPrevTv).visibility)

        val audio = Uri.parse(StubServer.baseUrl() + "files/audio/char_10001.wav?ms=1500")
        // Gives the shadow player a 1 500 ms duration for this URL. Without it, the player could
        // not prepare the audio.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, audio), ShadowMediaPlayer.MediaInfo(1500, 0))
        activity.findViewById<View>(R.id.charPlayTv).performClick()
        // The play button's label changes while the clip plays and changes back when it ends. No
        // toast means no playback error was reported.
        assertTrue(idleUntil { text(R.id.charPlayTv) == "停止" })
        assertTrue(idleUntil { text(R.id.charPlayTv) == "播放" })
        assertEquals(null, ShadowToast.getTextOfLatestToast())

        click(R.id.charNextTv, "二")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.charPrevTv).visibility)
        click(R.id.charPrevTv, "一")
        click(R.id.charNextTv, "二")
        // Next, then back before 三's detail has come: its late answer must not replace 二's.
        val asked = CountDownLatch(1)
        val held = CountDownLatch(1)
        // Every request is forwarded to StubServer unchanged. Only the request for unique_id
        // 10003, the detail of 三, first signals asked and then blocks on held for up to 10 s.
        withServer({ ex ->
            if ("unique_id=10003" in ex.requestURI.toString()) { asked.countDown(); held.await(10, TimeUnit.SECONDS) }
            URL(StubServer.baseUrl() + ex.requestURI.toString().drop(1)).readBytes()
        }) {
            activity.findViewById<View>(R.id.charNextTv).performClick()
            assertTrue(idleUntil { asked.count == 0L })
            // Clearing the label makes the click below wait for a fresh render of 二, not the one
            // already on screen.
            activity.findViewById<TextView>(R.id.charWordTv).text = ""
            click(R.id.charPrevTv, "二")
            // Releases the held response only after the screen has gone back to 二.
            held.countDown()
            // Waits until OkHttp has no running calls, then runs the main looper so any late
            // callback has been delivered before the check.
            assertTrue(idleUntil { ApiClient.okHttpClient.dispatcher().runningCallsCount() == 0 })
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("二", text(R.id.charWordTv))
        }
        click(R.id.charNextTv, "三")
        // On the last character, the index reads 3/3 and the next button shows its finish label.
        assertEquals(listOf("3/3", "完成", "笔画（3）：横、横、横"), listOf(R.id.selectCharIndexTv, R.id.charNextTv, R.id.charStrokeTv).map { text(it) })
        shownDetail().run {
            // 三 comes with empty audios and without ori_medians.
            assertEquals(emptyList<Any>(), audios)
            assertEquals(null, oriMedians)
            assertEquals(3, medians!!.size)
        }

        // The index is cleared so the wait below sees it written again after the learnt tap.
        activity.findViewById<TextView>(R.id.selectCharIndexTv).text = ""
        activity.findViewById<View>(R.id.charLearntTv).performClick()
        assertTrue(idleUntil { text(R.id.selectCharIndexTv) == "3/3" })
        activity.findViewById<View>(R.id.charNextTv).performClick()
        assertTrue(idleUntil { visibleTexts(activity).contains("太棒了，全部学完啦！") })
        assertEquals("已掌握 1/3", text(R.id.selectCharIndexTv))
        // A score of 33 goes with one of the three characters being marked learnt.
        assertEquals(33, serverScore(111111))
    }
}
