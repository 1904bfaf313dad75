/*
 * Lists exam papers in a RecyclerView fed by ExamResourcePresenter. The presenter reads the
 * extras, loads the list and calls back showTitle and showExamList, and taps and retries are
 * handed back to it. The multi-status layout switches between the empty and content states
 * depending on whether the list is empty.
 */
package com.belvatia.activity.ui.main.course.examres

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.belvatia.activity.data.model.course.SyncCourseExamInfo
import com.belvatia.activity.image.XXBImageLoader
import com.belvatia.activity.image.base.ImageLoadScaleType
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.xxb.english.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import kotlinx.android.synthetic.main.activity_exam_resource.*

/**
 * The exam papers of one class content (type 35); a tap opens the paper in the viewer.
 */
class ExamResourceActivity : BaseActivity(), ExamResourceViewContract {

    companion object {
        fun start(context: Context?, contentId: String, title: String) {
            // A null context returns quietly without starting anything.
            if (context == null) return
            val intent = Intent(context, ExamResourceActivity::class.java)
            intent.putExtra("contentId", contentId)
            intent.putExtra("title", title)
            context.startActivity(intent)
        }
    }

    // Null until the end of onCreate. The safe calls make taps or retries before then do nothing.
    private var presenter: ExamResourcePresenterContract? = null
    private val adapter = ExamResourceAdapter()

    override fun provideLayout(): Int = R.layout.activity_exam_resource

    override fun enableMultiStatus(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        examRecycler.layoutManager = LinearLayoutManager(this)
        examRecycler.adapter = adapter
        // The position is the row's index in the adapter's list, which is the list last given to
        // showExamList.
        adapter.setOnItemClickListener { _, _, position -> presenter?.onItemClick(position) }
        // A retry from the error or empty state reloads the list through the presenter.
        setRetryClickListener(View.OnClickListener { presenter?.loadExamResources() })
        // Created last so the adapter and listeners are in place before start() can call back
        // showTitle or showExamList.
        presenter = ExamResourcePresenter(this, this).also { it.start() }
    }

    override fun showTitle(title: String) {
        setToolbarTitle(title)
    }

    override fun showExamList(list: List<SyncCourseExamInfo.ExamInfo>) {
        adapter.setList(list)
        // An empty list shows the empty state, otherwise the content.
        if (list.isEmpty()) showEmpty() else showContent()
    }

    class ExamResourceAdapter :
        BaseQuickAdapter<SyncCourseExamInfo.ExamInfo, BaseViewHolder>(R.layout.layout_exam_resource_item) {
        override fun convert(holder: BaseViewHolder, item: SyncCourseExamInfo.ExamInfo) {
            holder.setText(R.id.examTitle, item.title)
            // Null or empty parts are dropped before joining. Grade "Grade 3", semester null and
            // unit "Unit 1" give "Grade 3 · Unit 1"; all three empty give an empty line.
            holder.setText(R.id.examDesc, listOf<String?>(item.grade, item.semester, item.unit).filter { !it.isNullOrEmpty() }.joinToString(" · "))
            // FIT_XY stretches the cover to the view's bounds, ignoring its aspect ratio.
            XXBImageLoader.getInstance().loadImage(context, item.cover, holder.getView(R.id.examCover), ImageLoadScaleType.TYPE_FIT_XY)
        }
    }
}
