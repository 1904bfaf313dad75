/*
 * Runs ClassResourceViewActivity under Robolectric against the stub server. Each test builds the
 * activity from a ClassResourcesBean.Data extra whose url is a stub path, then uses idleUntil to
 * wait for the download and display to finish. The PDF test checks the page counter, that the
 * download dialog has closed, the saved file and the share chooser. The image test checks that the
 * ImageView gets a drawable. The last test checks the toasts for a missing file and for a file
 * that cannot be opened as a PDF.
 */
package com.belvatia.activity.ui.resource

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.belvatia.activity.AppTest
import com.belvatia.activity.R
import com.belvatia.activity.data.model.course.ClassResourcesBean
import com.belvatia.activity.utils.StorageUtils
import com.belvatia.activity.widget.dialog.PDFDownloadDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.StubServer
import java.io.File

/** The viewer as the exam resource list opens it (ClassResourceViewActivity.start with the "data" extra). */
class ClassResourceViewTest : AppTest() {

    /**
     * Type 1 takes the PDF path and type 2 the image path. The url is the stub base plus path, so
     * a path the server lacks makes the download fail. setup() drives the activity through create,
     * start and resume.
     */
    private fun open(name: String, type: Int, path: String): ClassResourceViewActivity {
        val data = ClassResourcesBean.Data(name, type, StubServer.baseUrl() + path)
        val intent = Intent(RuntimeEnvironment.getApplication(), ClassResourceViewActivity::class.java).putExtra("data", data)
        return Robolectric.buildActivity(ClassResourceViewActivity::class.java, intent).setup().get()
    }

    @Test
    fun pdfDownloadsAndShowsItsPageCount() {
        val activity = open("Unit 1 单元测试卷", 1, "files/pdf/unit1_test.pdf")
        // "1/2" is page one of two, and it appears only once the downloaded file is rendered.
        assertTrue(idleUntil { activity.findViewById<TextView>(R.id.new_pdf_tv)?.text?.toString() == "1/2" })
        assertTrue(visibleTexts(activity).containsAll(listOf("Unit 1 单元测试卷", "1/2")))
        assertTrue(ShadowDialog.getLatestDialog() is PDFDownloadDialog && !ShadowDialog.getLatestDialog().isShowing)
        // The file is saved under resource/ and named after the resource name plus .pdf.
        // ISO-8859-1 maps each byte to one char, so the binary header can be compared as text.
        val file = File(StorageUtils.getStorageDir(RuntimeEnvironment.getApplication(), true), "resource/Unit 1 单元测试卷.pdf")
        assertTrue(file.readText(Charsets.ISO_8859_1).startsWith("%PDF-"))

        // The toolbar's right icon shares the file through the system chooser with a FileProvider URI.
        activity.findViewById<View>(R.id.base_right_iv).performClick()
        assertTrue(idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The chooser wraps the send intent, whose stream URI must carry the app's FileProvider
        // authority.
        assertEquals("content://com.belvatia.activity.fileProvider", "${stream.scheme}://${stream.authority}")
    }

    @Test
    fun imageResourceShows() {
        val activity = open("Unit 1 图片", 2, "files/img/paper_1.png")
        assertTrue(idleUntil { activity.findViewById<ImageView>(R.id.largeImage)?.drawable != null })
        assertTrue(visibleTexts(activity).contains("Unit 1 图片"))
    }

    @Test
    fun failedDownloadAndUnreadablePdfReport() {
        val missing = open("missing", 1, "files/none/missing.pdf")
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "下载失败，请稍后重试" })
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
        // The page counter must be either absent or hidden, so takeIf returns null in both cases.
        assertEquals(null, missing.findViewById<TextView>(R.id.new_pdf_tv)?.takeIf { it.isShown })

        // A PNG served as a type-1 resource downloads successfully but fails to open, which gives
        // a different toast.
        open("not a pdf", 1, "files/img/paper_1.png")
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "文件打开失败" })
    }
}
