/*
 * Turns an upload's outcome into exactly one reply on the given Flutter result, posted through the
 * activity's UI thread.
 */
package com.rallaria.fitness.plugins.ufile

import android.app.Activity
import cn.ucloud.ufile.api.ApiError
import cn.ucloud.ufile.bean.PutObjectResultBean
import cn.ucloud.ufile.bean.UfileErrorBean
import cn.ucloud.ufile.http.UfileCallback
import io.flutter.plugin.common.MethodChannel
import okhttp3.Request

/**
 * Answers an asynchronous upload on the UI thread: "$imageBaseUrl/$uFileName" on success, else an
 * error with the SDK's code and message.
 */
class UploadAsyncCallback(
    private val activity: Activity,
    private val result: MethodChannel.Result,
    private val imageBaseUrl: String,
    private val uFileName: String
) : UfileCallback<PutObjectResultBean>() {

    override fun onResponse(response: PutObjectResultBean?) {
        activity.runOnUiThread { result.success("$imageBaseUrl/$uFileName") }
    }

    override fun onError(request: Request?, error: ApiError?, response: UfileErrorBean?) {
        // Prefers the server's retCode, then the ApiError's responseCode, and falls back to -1
        // when both are missing; it is sent as a string.
        val code = response?.retCode ?: error?.responseCode ?: -1
        // Stays null when neither source has a message.
        val message = response?.errMsg ?: error?.message
        activity.runOnUiThread { result.error(code.toString(), message, null) }
    }
}
