package com.rallaria.fitness.plugins

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.rallaria.fitness.AlipayIdentityAuthProvider
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Alipay identity certification: Dart hands over the certification URL that the app's server got,
 * Alipay opens it, and the call stays pending until Alipay returns on the app's identity_auth link.
 */
object AlipayIdentityAuth {
    private const val CHANNEL = "com.rallaria.fitness/alipay_identity_auth"

    fun registerAlipayIdentityAuth(flutterEngine: FlutterEngine, activity: Activity) {
        MethodChannel(flutterEngine.dartExecutor, CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "startIdentityAuth" -> {
                    val certifyUrl = call.arguments as String
                    // Alipay's start-app form for opening a page in Alipay.
                    val alipayUrl = "alipays://platformapi/startapp?appId=20000067&url=" + Uri.encode(certifyUrl)
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(alipayUrl)))
                        AlipayIdentityAuthProvider.setAlipayIdentityAuthResult(result)
                    } catch (e: ActivityNotFoundException) {
                        result.error("ALIPAY_NOT_INSTALLED", "支付宝未安装", null)
                    }
                }
                else -> result.notImplemented()
            }
        }
    }
}
