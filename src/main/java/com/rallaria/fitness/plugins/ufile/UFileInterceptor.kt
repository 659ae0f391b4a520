package com.rallaria.fitness.plugins.ufile

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each UFile request and passes it on.
 */
class UFileInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        Log.d("UFile", "${request.method()} ${request.url()}")
        return chain.proceed(request)
    }
}
