/*
 * Wraps task endpoints: a suspend call for subsection scholar data, plus RxJava calls that add
 * task coins and complete a newer task. The RxJava calls observe with a LifecycleOwner and report
 * through success and error callbacks. submitTaskCoins sends the app version name read from
 * package info.
 */
package com.belvatia.activity.http.repository

import androidx.lifecycle.LifecycleOwner
import com.belvatia.activity.AppLike
import com.belvatia.activity.data.model.common.TaskCoinData
import com.belvatia.activity.network.api.TaskApi
import com.belvatia.activity.http.exception.ApiException
import com.belvatia.activity.observeOnUIWithLifecycle
import com.belvatia.activity.utils.AppPackageUtils
import io.reactivex.functions.Consumer

class TaskRepository : BaseRepository<TaskApi>() {

    companion object {
        val instance by lazy {
            TaskRepository()
        }
    }

    suspend fun getSubSectionScholar(subsectionId: Long, star: Int, task: String?) = executeSafely {
        coroutineApi.subSectionScholar(subsectionId, star, task)
    }

    fun submitTaskCoins(lifecycleOwner: LifecycleOwner, taskId: String, printNum: String?, subsectionId: Int?, totalTime: Int, success: (TaskCoinData) -> Unit, limit: (String?) -> Unit, error: (ApiException) -> Unit) {
        // If the package info is unavailable, the version becomes an empty string and the request
        // still goes out.
        val version = AppPackageUtils.getPackageInfo(AppLike.instance())?.versionName ?: ""
        api.addTaskCoins(taskId, printNum, totalTime, subsectionId, version, 1).observeOnUIWithLifecycle(lifecycleOwner)
                .subscribe(Consumer { data ->
                    if (data.data != null) {
                        success.invoke(data.data!!)
                    } else {
                        onError(error, ApiException(ApiException.UNKNOWN))
                    }
                }, Consumer { onError(error, it) })
    }

    fun completeTask(lifecycleOwner: LifecycleOwner, taskId: String, success: () -> Unit, error: (ApiException) -> Unit) {
        // success takes no arguments, and handling of the response body is left to
        // TaskCompleteConsumer.
        api.completeNewerTask(taskId).observeOnUIWithLifecycle(lifecycleOwner)
                .subscribe(TaskCompleteConsumer(success), Consumer { onError(error, it) })
    }
}
