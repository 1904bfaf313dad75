/*
 * Wraps ArithmeticService calls in subscriptions bound to a LifecycleOwner. Each call passes only
 * the response's data to the success callback and hands failures, together with the error
 * callback, to handleError.
 */
package com.belvatia.activity.http.repository

import androidx.lifecycle.LifecycleOwner

import com.belvatia.activity.net.service.ArithmeticService
import com.belvatia.activity.data.model.tools.SubjectArithmeticBean
import com.belvatia.activity.http.exception.ApiException
import com.belvatia.activity.observeOnUIWithLifecycle

class ArithmeticRepository : BaseRepository<ArithmeticService>() {

    fun fetchSubjectArithmetic(lifecycleOwner: LifecycleOwner, id: Int, success: (SubjectArithmeticBean.Data) -> Unit, error: (ApiException) -> Unit) {
        // observeOnUIWithLifecycle is applied before subscribing, so delivery follows
        // lifecycleOwner. Only it.data reaches success.
        service().subjectArithmetic(id).observeOnUIWithLifecycle(lifecycleOwner).subscribe({ success(it.data) }) {
            handleError(error, it)
        }
    }

    /**
     * Works exactly like fetchSubjectArithmetic but calls the arithmeticDetail endpoint, returning
     * the same data type.
     */
    fun fetchArithmeticDetail(lifecycleOwner: LifecycleOwner, id: Int, success: (SubjectArithmeticBean.Data) -> Unit, error: (ApiException) -> Unit) {
        service().arithmeticDetail(id).observeOnUIWithLifecycle(lifecycleOwner).subscribe({ success(it.data) }) {
            handleError(error, it)
        }
    }

    companion object {

        /**
         * The synchronized lazy builds one shared repository on first access, even under
         * concurrent calls.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ArithmeticRepository()
        }
    }
}
