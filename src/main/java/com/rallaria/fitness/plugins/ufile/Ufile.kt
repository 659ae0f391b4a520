/*
 * Bridges Flutter to UCloud UFile object uploads. configure installs a single-threaded HTTP client
 * that every later upload uses. registerUFile binds the method channel to UFileMethodCallHandler.
 * upload blocks the calling thread and reports through the MethodChannel result, while uploadAsync
 * reports through UploadAsyncCallback. Both authorise remotely with the public key and signing
 * servers, verify MD5 and derive the Content-Type from the file extension.
 */
package com.rallaria.fitness.plugins.ufile

import android.app.Activity
import android.text.TextUtils
import android.webkit.MimeTypeMap
import cn.ucloud.ufile.UfileClient
import cn.ucloud.ufile.api.`object`.ObjectConfig
import cn.ucloud.ufile.auth.ObjectRemoteAuthorization
import cn.ucloud.ufile.auth.UfileObjectRemoteAuthorization
import cn.ucloud.ufile.bean.PutObjectResultBean
import cn.ucloud.ufile.http.HttpClient
import cn.ucloud.ufile.http.ProgressConfig
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors

/**
 * UFile 操作类
 */
object Ufile {
    /**
     * Replaced each time registerUFile runs, so only the most recent engine receives calls.
     */
    private var methodChannel: MethodChannel? = null
    private const val channelName = "com.rallaria.fitness/UFile"

    fun configure() {
        val config = HttpClient.Config().apply {
            // A single thread means client requests run one at a time, in submission order.
            val executor = Executors.newSingleThreadExecutor()
            this.setExecutorService(UFileExecutorService(executor))
            this.addInterceptor(UFileInterceptor())
            // The same interceptor type is added at both the application level and the network
            // level.
            this.addNetInterceptor(UFileInterceptor())
        }
        UfileClient.configure(UfileClient.Config(config))
    }

    fun registerUFile(flutterEngine: FlutterEngine, activity: Activity) {
        methodChannel = MethodChannel(flutterEngine.dartExecutor, channelName)
        methodChannel!!.setMethodCallHandler(UFileMethodCallHandler(activity))
    }

    fun upload(pathName: String, uFileName: String, mBucketName: String, mBucketPublicKey: String, mFileAddressEncryptServer: String, mFileOperateEncryptServer: String, mImageBaseUrl: String, mProxySuffix: String, mRegion: String, result: MethodChannel.Result) {
        val file = File(pathName)
        val putRemoteAuthorization = UfileObjectRemoteAuthorization(mBucketPublicKey, ObjectRemoteAuthorization.ApiConfig(mFileOperateEncryptServer, mFileAddressEncryptServer))
        val config = ObjectConfig(mRegion, mProxySuffix)
        var putObjectResultBean: PutObjectResultBean? = null
        try {
            putObjectResultBean = UfileClient.`object`(putRemoteAuthorization, config)
                    .putObject(file, getMimeType(file))
                    .nameAs(uFileName)
                    .toBucket(mBucketName)
                    .withVerifyMd5(true)
                    .withProgressConfig(ProgressConfig.callbackWithPercent(1))
                    .setOnProgressListener(UploadProgressListener)
                    .execute()
            result.success("$mImageBaseUrl/$uFileName")
        } catch (e: Exception) {
            e.printStackTrace()
            // When execute throws, the bean is never assigned, so the code sent is "-1".
            result.error((putObjectResultBean?.retCode ?: -1).toString(), e.message, e.toString())
        }
    }

    /**
     * Returns at once; no progress listener is attached, and the outcome reaches Flutter through
     * UploadAsyncCallback on the given activity.
     */
    fun uploadAsync(filePath: String, uFileName: String, mBucketName: String, mBucketPublicKey: String, mFileAddressEncryptServer: String, mFileOperateEncryptServer: String, mImageBaseUrl: String, mProxySuffix: String, mRegion: String, result: MethodChannel.Result, activity: Activity) {
        val file = File(filePath)
        val putRemoteAuthorization = UfileObjectRemoteAuthorization(mBucketPublicKey, ObjectRemoteAuthorization.ApiConfig(mFileOperateEncryptServer, mFileAddressEncryptServer))
        val config = ObjectConfig(mRegion, mProxySuffix)
        UfileClient.`object`(putRemoteAuthorization, config)
                .putObject(file, getMimeType(file))
                .nameAs(uFileName)
                .toBucket(mBucketName)
                .withVerifyMd5(true)
                .withProgressConfig(ProgressConfig.callbackWithPercent(1))
                .executeAsync(UploadAsyncCallback(activity, result, mImageBaseUrl, uFileName))
    }

    /**
     * 获取文件的后缀名
     *
     * @param file 文件
     * @return 文件后缀名
     */
    private fun getSuffix(file: File?): String? {
        // Returns null for a missing file, a directory, an empty name or a name ending in a dot.
        // "photo.JPG" gives "jpg", and "README" gives null.
        if (null == file || !file.exists() || file.isDirectory) {
            return null
        }
        val fileName = file.name
        if (TextUtils.isEmpty(fileName) || fileName.endsWith(".")) {
            return null
        }
        val index = fileName.lastIndexOf(".")
        return if (index != -1) {
            fileName.substring(index + 1).toLowerCase(Locale.US)
        } else null
    }

    /**
     * 获取Content-Type
     *
     * @param file 文件
     * @return Content-Type字符串
     */
    private fun getMimeType(file: File): String {
        val suffix = getSuffix(file) ?: return "file/*"
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix)
        return if (!TextUtils.isEmpty(type)) {
            type!!
        } else {
            "file/*"
        }
    }
}
