/*
 * Sends the UFile channel's two upload methods to Ufile. "upload" reads nine string arguments in a
 * fixed order, runs the blocking call on a private single-thread executor, and wraps the reply so
 * Flutter gets it on the UI thread. "uploadAsync" passes the raw result and the activity to
 * Ufile.uploadAsync, which replies by its own means. Any other method answers notImplemented.
 */
package com.rallaria.fitness.plugins.ufile

import android.app.Activity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

/**
 * Serves "upload" and "uploadAsync"; the arguments are a map keyed by Ufile's parameter names.
 * The blocking upload runs off the main thread and replies on it.
 */
class UFileMethodCallHandler(private val activity: Activity) : MethodChannel.MethodCallHandler {
    /**
     * One worker thread, so blocking uploads never run on the main thread and run one after
     * another in call order.
     */
    private val uploads = Executors.newSingleThreadExecutor()

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Each argument is read as a String and asserted non-null, so a missing key throws on the
        // calling thread before any upload starts.
        fun arg(key: String) = call.argument<String>(key)!!
        when (call.method) {
            "upload" -> {
                // The list's order is the order of Ufile.upload's first nine parameters;
                // reordering these names swaps the arguments passed.
                val args = listOf("pathName", "uFileName", "mBucketName", "mBucketPublicKey", "mFileAddressEncryptServer",
                    "mFileOperateEncryptServer", "mImageBaseUrl", "mProxySuffix", "mRegion").map { arg(it) }
                uploads.execute {
                    Ufile.upload(args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7], args[8], UiThreadResult(result))
                }
            }
            "uploadAsync" -> Ufile.uploadAsync(arg("filePath"), arg("uFileName"), arg("mBucketName"), arg("mBucketPublicKey"),
                arg("mFileAddressEncryptServer"), arg("mFileOperateEncryptServer"), arg("mImageBaseUrl"), arg("mProxySuffix"),
                arg("mRegion"), result, activity)
            else -> result.notImplemented()
        }
    }

    /**
     * Forwards each reply through runOnUiThread, so a reply made on the upload thread reaches
     * Flutter on the main thread.
     */
    private inner class UiThreadResult(private val result: MethodChannel.Result) : MethodChannel.Result {
        /**
         * this.result names the wrapped Result, because the parameter named result shadows the
         * property inside this method.
         */
        override fun success(result: Any?) = activity.runOnUiThread { this.result.success(result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            activity.runOnUiThread { result.error(errorCode, errorMessage, errorDetails) }
        override fun notImplemented() = activity.runOnUiThread { result.notImplemented() }
    }
}
