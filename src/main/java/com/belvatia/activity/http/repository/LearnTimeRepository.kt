/*
 * Uploads locally stored learning-time records. uploadPendingLearnTimes loads every LearnTaskTime
 * row through a greenDAO async session, and its listener turns them into JSON and sends it to two
 * endpoints. When the Rx upload succeeds, UploadLearnTimeConsumer saves the returned totals,
 * deletes the uploaded rows, posts a sticky LearnTimeEvent and then runs the caller's callback.
 */
package com.belvatia.activity.http.repository

import com.google.gson.Gson
import com.belvatia.activity.AppLike
import com.belvatia.activity.applyIOSchedulers
import com.belvatia.activity.data.db.DaoManager
import com.belvatia.activity.data.model.entity.LearnTaskTime
import com.belvatia.activity.data.model.tools.UploadLearnTimeBean
import com.belvatia.activity.data.store.AppStore
import com.belvatia.activity.event.message.LearnTimeEvent
import com.belvatia.activity.isNullOrEmpty
import com.belvatia.activity.network.api.LearnTimeApi
import io.reactivex.functions.Consumer
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.greendao.async.AsyncOperationListener

class LearnTimeRepository : BaseRepository<LearnTimeApi>() {

    suspend fun uploadLearnProject(data: String) = safeCall {
        suspendApi.uploadLearnProject(data)
    }

    fun uploadPendingLearnTimes(after: () -> Unit) {
        DaoManager.instance.getDaoSession()?.let {
            val asyncSession = it.startAsyncSession()

            // The listener is set before loadAll is queued so it receives the result; a result
            // that is not a List casts to null and is uploaded as "[]".
            asyncSession?.listener = AsyncOperationListener { operation ->
                val list = operation.result as? List<LearnTaskTime>

                uploadLearnTimeWhenReady(list, after)
            }

            asyncSession?.loadAll(LearnTaskTime::class.java)
        }
    }

    private fun uploadLearnTimeWhenReady(list: List<LearnTaskTime>?, after: () -> Unit) {
        val data = if (list.isNullOrEmpty()) "[]" else Gson().toJson(list)

        // This upload is launched before the id check, so it is sent even when there is no user
        // id, and nothing waits for it.
        GlobalScope.launch {
            uploadLearnProject(data)
        }

        val id = if (AppLike.instance.isSecondaryUser()) AppLike.instance.getSecondaryUserId() else AppLike.getUser().getId()

        //没有id,直接返回.
        if (id == -1) {
            return
        }

        // after is not passed to LearnTimeErrorConsumer, so it runs only when this request
        // succeeds.
        api.uploadLearnTimes(id, data)
            .applyIOSchedulers()
            .subscribe(UploadLearnTimeConsumer(list, after), LearnTimeErrorConsumer)
    }

    companion object {
        val instance by lazy {
            LearnTimeRepository()
        }
    }

    private class UploadLearnTimeConsumer(private val list: List<LearnTaskTime>?, private val after: () -> Unit) :
        Consumer<UploadLearnTimeBean> {
        override fun accept(t: UploadLearnTimeBean) {
            // Only the primary user's stored totals are overwritten, but rows are deleted and the
            // event is posted for both kinds of user.
            if (!AppLike.instance.isSecondaryUser()) {
                t.data?.let { data ->
                    AppStore.setTodayLearnTime(data.today)
                    AppStore.setTotalLearnTime(data.total)
                }
            }

            DaoManager.instance.getDaoSession()?.learnTaskTimeDao?.deleteInTx(list)

            t.data?.let {
                // Sticky, so later subscribers still get it; for example today = 650 with
                // receivedScholar false gives true, and today = 599 gives false.
                EventBus.getDefault().postSticky(
                    LearnTimeEvent(
                        !it.receivedScholar && it.today >= 600,
                        it.today,
                        it.total
                    )
                )
            }

            after()
        }
    }
}
