/*
 * Gives each repository a lazily created Retrofit proxy of its interface and turns calls into
 * Resource results. The interface class is read from the subclass's generic superclass at
 * construction. ApiClient builds the proxy on first use. safeCall and toApiException map every
 * outcome to either a success or an ApiException, and the extra names only forward.
 */
package com.belvatia.activity.http.repository

import com.belvatia.activity.data.model.BaseBean
import com.belvatia.activity.data.model.Resource
import com.belvatia.activity.http.exception.ApiException
import com.belvatia.activity.network.ApiClient
import java.io.IOException
import java.lang.reflect.ParameterizedType
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.HttpException

/**
 * Base of the repositories: S is the Retrofit interface, created once per repository over the one
 * client. api, suspendApi, coroutineApi and service() are the same proxy.
 */
abstract class BaseRepository<S> {

    @Suppress("UNCHECKED_CAST")
    private val serviceClass: Class<S> =
        (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<S>

    val api: S by lazy { ApiClient.create(serviceClass) }

    val suspendApi: S
        get() = api

    val coroutineApi: S
        get() = api

    fun service(): S = api

    /**
     * Runs the call; a thrown error or a BaseBean answer with status false becomes the Resource's
     * exception, carrying the server's code and message.
     */
    suspend fun <T> safeCall(block: suspend () -> T): Resource<T> = try {
        val value = block()
        // A call can succeed at the HTTP level yet report status false in its body; that case also
        // ends as an error Resource.
        if (value is BaseBean && !value.status) {
            Resource.error(ApiException(value.code, value.error ?: ""))
        } else {
            Resource.success(value)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        Resource.error(toApiException(t))
    }

    suspend fun <T> executeSafely(block: suspend () -> T): Resource<T> = safeCall(block)

    fun handleError(error: (ApiException) -> Unit, t: Throwable) {
        error(toApiException(t))
    }

    fun onError(error: (ApiException) -> Unit, t: Throwable) = handleError(error, t)

    companion object {
        // An HTTP 404 becomes code 404, a timeout (an IOException) becomes NETWORK, and anything
        // else becomes UNKNOWN.
        fun toApiException(t: Throwable): ApiException = when (t) {
            is ApiException -> t
            is HttpException -> ApiException(t.code(), t.message() ?: "")
            is IOException -> ApiException(ApiException.NETWORK, t.message ?: "")
            else -> ApiException(ApiException.UNKNOWN, t.message ?: "")
        }
    }
}
