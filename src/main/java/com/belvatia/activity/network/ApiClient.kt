/*
 * Builds the shared OkHttp client and Retrofit instance lazily on first use, so ApiConfig must be
 * readable before the first create call. Every request passes through the base URL interceptor and
 * then the token interceptor, in the order they are added.
 */
package com.belvatia.activity.network

import com.belvatia.activity.config.ApiConfig
import com.belvatia.activity.http.auth.TokenGenerator
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The one Retrofit client of the app. The base URL is read from ApiConfig on every request, so a
 * changed setting takes effect without rebuilding the client; each request carries the signing
 * key and token of TokenGenerator as headers.
 */
object ApiClient {

    /**
     * Only scheme, host and port come from the setting. The request's own path and query are kept,
     * so any path part of the configured base URL is not applied here.
     */
    private val baseUrlInterceptor = Interceptor { chain ->
        val request = chain.request()
        // HttpUrl.get throws on a setting that is not a valid URL, which fails the request.
        val base = HttpUrl.get(ApiConfig.baseUrl())
        val url = request.url().newBuilder()
            .scheme(base.scheme())
            .host(base.host())
            .port(base.port())
            .build()
        chain.proceed(request.newBuilder().url(url).build())
    }

    /**
     * generateToken is called for every request, and header() replaces any key or token header the
     * request already had.
     */
    private val tokenInterceptor = Interceptor { chain ->
        val pair = TokenGenerator.instance.generateToken()
        chain.proceed(
            chain.request().newBuilder()
                .header("key", pair.key)
                .header("token", pair.token)
                .build()
        )
    }

    val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(baseUrlInterceptor)
            .addInterceptor(tokenInterceptor)
            .build()
    }

    /**
     * Retrofit reads the base URL once here; later changes reach requests only through
     * baseUrlInterceptor.
     */
    val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(ApiConfig.baseUrl())
            .client(okHttpClient)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    fun <S> create(service: Class<S>): S = retrofit.create(service)
}
