/*
 * Retrofit description of the mental-arithmetic endpoints. Both calls take the same content id and
 * return SubjectArithmeticBean as an RxJava Observable, one for answering and one for the last
 * result.
 */
package com.belvatia.activity.net.service

import com.belvatia.activity.data.model.tools.SubjectArithmeticBean
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface ArithmeticService {

    /** The sums of the mental-arithmetic content id, to answer. */
    @GET("api/arithmetic/questions")
    fun subjectArithmetic(@Query("content_id") id: Int): Observable<SubjectArithmeticBean>

    /** The same content with the user's last result (score, logs). */
    @GET("api/arithmetic/detail")
    fun arithmeticDetail(@Query("content_id") id: Int): Observable<SubjectArithmeticBean>
}
