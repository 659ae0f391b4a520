/*
 * Flutter host activity for the app. During onCreate it saves launch data into CommonChannel, then
 * wires the Flutter engine to the pay, common, Miracast, UFile and Alipay identity-auth channels.
 * Intents that arrive later are first checked for the identity-auth return link, and any other
 * data URL is pushed as a Flutter route. On resume it pushes any pending JUMP_URL, forwards the
 * resume to PayChannel and answers openLivePageResult. Activity results that carry data are passed
 * on to PayChannel.
 */
package com.rallaria.fitness

import android.content.Intent
import android.os.Bundle
import channel.CommonChannel
import channel.MiracastPlugins
import channel.PayChannel
import com.rallaria.fitness.plugins.AlipayIdentityAuth
import com.rallaria.fitness.plugins.ufile.Ufile
import io.agora.agorartcengine.AgoraFlutterPlugin
import io.flutter.embedding.android.DrawableSplashScreen
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.SplashScreen
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import org.json.JSONObject

open class MainActivity : FlutterActivity() {
    private var appChannel = ""

    private val live = "com.rallaria.fitness/live"
    /**
     * Answered with true on the next onResume and then cleared, so each result is completed at
     * most once.
     */
    var openLivePageResult : MethodChannel.Result?= null

    companion object {
        /**
         * Shared through the companion object; the next onResume of any instance pushes it as a
         * Flutter route and resets it to null.
         */
        var JUMP_URL:String? = null
    }

    private val payChannel = PayChannel(this)
    private val commonChannel = CommonChannel(this)
    private val miracastPlugins = MiracastPlugins()

    override fun provideSplashScreen(): SplashScreen? = DrawableSplashScreen(window.decorView.background)

    override fun onCreate(savedInstanceState: Bundle?) {
        // These values are stored before super.onCreate, which creates the engine and calls
        // configureFlutterEngine, so CommonChannel already holds them when it is registered.
        intent.dataString?.let { jumpUrl->
            commonChannel.launchUrl = jumpUrl
        }
        intent.getStringExtra("joyrun_info")?.let { joyrunInfo->
            val jsonObject = JSONObject(joyrunInfo)
            commonChannel.joyrunInfo["uid"] = jsonObject.getString("uid")
            commonChannel.joyrunInfo["sid"] = jsonObject.getString("sid")
        }

        super.onCreate(savedInstanceState)
        // The return value is ignored here, so an identity-auth launch link still stays as
        // CommonChannel.launchUrl.
        handleMainActivityNextNav(intent)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        Ufile.registerUFile(flutterEngine, this)
        AlipayIdentityAuth.registerAlipayIdentityAuth(flutterEngine, this)
        commonChannel.registerWith(flutterEngine)
        payChannel.registerWith(flutterEngine)
        miracastPlugins.registerWith(flutterEngine)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Resets the static registration flag on AgoraFlutterPlugin each time this activity is
        // destroyed.
        AgoraFlutterPlugin.isRegister = false
    }

    fun getAppId(): String {
        return packageName
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The identity-auth return link is consumed here and is never pushed as a route.
        if (handleMainActivityNextNav(intent)) {
            return
        }

        if (intent.dataString != null) {
            flutterEngine?.navigationChannel?.pushRoute(intent.dataString!!)
        }
    }

    private fun handleMainActivityNextNav(intent: Intent): Boolean {
        // Matches only this exact string; any extra query or trailing slash falls through and
        // returns false.
        if ("fitapp://www.fitness-app.example/identity_auth" == intent.dataString) {
            val alipayIdentityAuthResult = AlipayIdentityAuthProvider.getAlipayIdentityAuthResult()
            alipayIdentityAuthResult?.success("支付宝身份认证完成");
            // Cleared after replying, so a repeated auth link finds null and sends no second
            // success.
            AlipayIdentityAuthProvider.setAlipayIdentityAuthResult(null);
            return true
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        if (JUMP_URL != null) {
            flutterEngine?.navigationChannel?.pushRoute(JUMP_URL!!)
            JUMP_URL = null
        }

        payChannel.onResume()
        openLivePageResult?.success(true)
        openLivePageResult = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with null data are not passed to PayChannel and only reach the superclass.
        data?.let {
            //支付页面返回处理
            payChannel.onActivityResult(requestCode, resultCode, it)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

}
