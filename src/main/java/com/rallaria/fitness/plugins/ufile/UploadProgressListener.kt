package com.rallaria.fitness.plugins.ufile

import android.util.Log
import cn.ucloud.ufile.http.OnProgressListener

/**
 * Logs the progress of a blocking upload.
 */
object UploadProgressListener : OnProgressListener {
    override fun onProgress(bytesWritten: Long, contentLength: Long) {
        Log.d("UFile", "upload progress $bytesWritten/$contentLength")
    }
}
