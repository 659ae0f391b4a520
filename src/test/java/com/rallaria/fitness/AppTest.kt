/*
 * Runs the app inside Robolectric and checks it through DartScript. Each test feeds script lines
 * and compares the printed replies, routes and opened screens, or inspects the activity, window,
 * SDK singletons and stored files directly. Each call to run clears the collected output, so it
 * returns only its own lines.
 */
package com.rallaria.fitness

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import com.rallaria.fitness.start.DartScript
import com.rallaria.fitness.utils.AppContextProvider
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.agora.agorartcengine.AgoraFlutterPlugin
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * The lambda appends to out, which is declared below; this works only because lazy creates the
     * script after out is initialised.
     */
    private val script by lazy { DartScript { out += it } }
    private val out = ArrayList<String>()
    private val app get() = RuntimeEnvironment.getApplication()
    private val common = "call com.fenvotor.fitness/common"
    private val pay = "call com.rallaria.fitness/pay pay \"{}\""
    private val cast = "call com.rallaria.fitness/miracast"
    /**
     * The argument is the certify URL as a JSON string.
     */
    private val auth = "call com.rallaria.fitness/alipay_identity_auth startIdentityAuth \"https://certify.example/1\""
    private val authReturn = "fitapp://www.fitness-app.example/identity_auth"

    /** Runs the script lines and gives what they printed, one line each. */
    private fun run(vararg lines: String): String {
        out.clear()
        script.run(lines.toList())
        return out.joinToString("\n")
    }

    /**
     * Asserts that each part occurs; a failure names the missing part and prints the whole text.
     */
    private fun String.has(vararg parts: String) = parts.forEach { assertTrue("no '$it' in\n$this", contains(it)) }

    /**
     * Builds a UFile call whose map holds every key that either method reads: pathName for upload
     * and filePath for uploadAsync. The region selects the endpoint, and the failure test passes
     * "nowhere".
     */
    private fun ufile(method: String, file: String, name: String, region: String = "cn-bj") =
        "call com.rallaria.fitness/UFile $method {\"pathName\":\"$file\",\"filePath\":\"$file\",\"uFileName\":\"$name\"," +
            "\"mBucketName\":\"fitness\",\"mBucketPublicKey\":\"pk\",\"mFileAddressEncryptServer\":\"https://localhost/auth\"," +
            "\"mFileOperateEncryptServer\":\"https://localhost/auth\",\"mImageBaseUrl\":\"https://cdn.example\"," +
            "\"mProxySuffix\":\"ufileos.example\",\"mRegion\":\"$region\"}"

    @Test
    fun appStartKeepsContextAndStartsAnalytics() {
        // MyApplication's start, run by Robolectric before the test, must have left the
        // application in both context holders.
        assertEquals(app, MyApplication.context)
        assertEquals(app, AppContextProvider.context)
        val sensors = SensorsDataAPI.sharedInstance()
        sensors.serverUrl.has("project=default")
        // Polls for up to five seconds before reading product_type.
        val end = System.currentTimeMillis() + 5000
        while (!sensors.superProperties.has("product_type") && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals("C", sensors.superProperties.getString("product_type"))
    }

    @Test
    fun launchKeepsUrlAndJoyrunInfoShowsSplashAndRegistersPlugins() {
        // The launch URL is answered once and then as empty, and joyrun_info comes back as a map;
        // the channel name is stripped from the output to shorten the expected text.
        assertEquals("getLaunchUrl -> \"fitapp://www.fitness-app.example/a\"\ngetLaunchUrl -> \"\"\ngetJoyrunInfo -> {\"uid\":\"7\",\"sid\":\"s\"}",
            run("launch fitapp://www.fitness-app.example/a {\"uid\":\"7\",\"sid\":\"s\"}", "$common getLaunchUrl", "$common getLaunchUrl",
                "$common getJoyrunInfo").replace("com.fenvotor.fitness/common ", ""))
        // The first content child is expected to be the splash view, which shares the window's
        // background drawable.
        val splash = script.activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        assertEquals(script.activity.window.decorView.background, splash.background)
        // Agora's registration flag follows the activity: it is set after launch and cleared once
        // finish destroys the activity.
        assertTrue(AgoraFlutterPlugin.isRegister)
        run("finish")
        assertTrue(!AgoraFlutterPlugin.isRegister)
    }

    @Test
    fun linksWhileRunningAndOnResumeArePushedOnce() {
        run("launch -")
        MainActivity.JUMP_URL = "/jump"
        var live = 0
        script.activity.openLivePageResult = object : MethodChannel.Result {
            override fun success(result: Any?) { live++ }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        }
        // The new intent's link is pushed as a route, the first resume pushes /jump, and the
        // second resume pushes nothing, while openLivePageResult is answered once in total.
        assertEquals("route fitapp://www.fitness-app.example/x\nroute /jump", run("intent fitapp://www.fitness-app.example/x", "resume", "resume"))
        assertEquals(1, live)
    }

    @Test
    fun commonChannelAnswersInfoAndModes() {
        // A connected Wi-Fi network whose extra info, Gym, is expected back from getWiFiName.
        val wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)
        wifi.setExtraInfo("Gym")
        val net = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        net.setActiveNetworkInfo(wifi)
        run("launch -", "$common getChannel", "$common debugMode", "$common getVersionInfo", "$common openFlutter \"/page\"",
            "$common getWiFiName", "$common setupWeChatPlatform", "$common nope").has("getChannel -> \"official\"", "debugMode -> 2",
            "{\"flutterVersionName\":\"1.0.0\",\"gitCodeVersion\":1024,\"gitCodeBranch\":\"master\",\"flutterVersionCode\":1}",
            "openFlutter -> \"\"", "getWiFiName -> \"Gym\"", "setupWeChatPlatform -> true", "nope -> error FlutterMethodNotImplemented")
        // With CHANNEL_VALUE changed to debug, debugMode answers 0, so the value is read again on
        // each call.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData.putString("CHANNEL_VALUE", "debug")
        run("$common debugMode").has("debugMode -> 0")
        // With no active network, getWiFiName answers null.
        net.setActiveNetworkInfo(null)
        run("$common getWiFiName").has("getWiFiName -> null")
    }

    @Test
    fun statusBarNavigationAndClose() {
        run("launch -", "$common hideStatusBar", "$common hideNavigation")
        val window = script.activity.window
        // The hide calls set FLAG_FULLSCREEN and the immersive-sticky hide-navigation flags; the
        // show calls clear both to zero.
        assertEquals(FLAG_FULLSCREEN, window.attributes.flags and FLAG_FULLSCREEN)
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
            window.decorView.systemUiVisibility)
        run("$common showStatusBar", "$common showNavigation")
        assertEquals(0, window.attributes.flags and FLAG_FULLSCREEN)
        assertEquals(0, window.decorView.systemUiVisibility)
        // closeApp answers true and finishes the activity.
        run("$common closeApp").has("closeApp -> true")
        assertTrue(script.activity.isFinishing)
    }

    @Test
    fun payAnswersWithThePaymentScreensResultOrAnErrorWithoutOne() {
        // back runs the opened payment activity and hands its result to MainActivity; the expected
        // reply is a fail map.
        run("launch -", pay, "back").has("component=com.fenvotor.fitness/com.pingplusplus.android.PaymentActivity",
            "pay -> {\"error_msg\":\"unpaid\",\"extra_msg\":null,\"pay_result\":\"fail\"}")
        // Resuming with no result from a payment screen answers the pending pay call with an
        // error.
        run(pay, "resume").has("pay -> error error 支付页面没有通过正常返回")
    }

    @Test
    fun miracastBrowsesMirrorsReportsAndDisconnects() {
        // Both receivers exist before launch. The first startMirror for u1 finds nothing because
        // no browse has run, u9 is never found, and only the second u1 connects;
        // getSelectLelinkInfo is still null in between.
        val lines = run("receiver u1 TV", "receiver u2 Den", "launch -", "listen com.rallaria.fitness/miracast_event",
            "$cast addMiracastListener", "$cast startMirror {\"uid\":\"u1\"}", "$cast startBrowse", "$cast getLelinkInfoList",
            "$cast startMirror {\"uid\":\"u9\"}", "$cast getSelectLelinkInfo", "$cast startMirror {\"uid\":\"u1\"}", "$cast isPlayMirror",
            "cast onSeekComplete 1200", "cast onError 1 2", "$cast disConnect", "$cast isPlayMirror", "$cast removeMiracastListener", "cast onPause")
        // isPlayMirror is true once onConnect has started mirroring and false after disConnect.
        lines.has("\"event\":\"onBrowse\"", "getLelinkInfoList -> {\"lelinkInfoList\":\"[{\\\"name\\\":\\\"TV\\\",\\\"uid\\\":\\\"u1\\\"},{",
            "getSelectLelinkInfo -> null", "\"lelinkName\":\"TV\",\"event\":\"onConnect\"", "isPlayMirror -> true",
            "{\"code\":1200,\"event\":\"onSeekComplete\"}", "\"event\":\"onDisconnect\"", "isPlayMirror -> false")
        // Splitting around onConnect gives two pieces, so exactly one connect event was printed.
        assertEquals(2, lines.split("onConnect").size)
        // Neither onError, reported while connected, nor onPause, sent after
        // removeMiracastListener, produces an event line.
        assertTrue(!lines.contains("onError") && !lines.contains("onPause"))
    }

    @Test
    fun ufileUploadsKeepTheBytesAndFailuresReplyWithErrors() {
        val png = "src/main/res/drawable/launch_background.png"
        run("launch -", ufile("upload", "pom.xml", "t/pom.xml"), ufile("upload", png, "t/bg.png"), ufile("uploadAsync", "pom.xml", "t/a.xml"),
            "call com.rallaria.fitness/UFile other").has("upload -> \"https://cdn.example/t/pom.xml\"", "upload -> \"https://cdn.example/t/bg.png\"",
            "uploadAsync -> \"https://cdn.example/t/a.xml\"", "other -> not implemented")
        for ((file, kept) in listOf("pom.xml" to "t/pom.xml", png to "t/bg.png"))
            // The local server stores each object under target/ufile/<bucket>/<name>, and the
            // stored bytes must equal the source file.
            assertTrue(File(file).readBytes().contentEquals(File("target/ufile/fitness/$kept").readBytes()))
        // A missing source file, and the region nowhere for both methods, must each answer with an
        // error.
        val failed = run(ufile("upload", "missing.txt", "m"), ufile("upload", "pom.xml", "m", "nowhere"), ufile("uploadAsync", "pom.xml", "m", "nowhere"))
        assertEquals(3, Regex(" -> error ").findAll(failed).count())
    }

    @Test
    fun alipayIdentityAuthIsAnsweredWhenAlipayComesBack() {
        // Launched from the return link with no call pending; the auth call then opens the
        // start-app URL with the certify URL encoded and stays pending.
        run("launch $authReturn", "$common getLaunchUrl", auth).has("startIdentityAuth -> no reply",
            "opened intent://platformapi/startapp?appId=20000067&url=https%3A%2F%2Fcertify.example%2F1#Intent;scheme=alipays")
        // The first return link answers the pending call; the second finds nothing pending and
        // prints nothing.
        assertEquals("com.rallaria.fitness/alipay_identity_auth startIdentityAuth -> \"支付宝身份认证完成\"", run("intent $authReturn", "intent $authReturn"))
        // checkActivities(true) makes startActivity throw for unresolvable intents, so the
        // start-app intent fails and the call answers ALIPAY_NOT_INSTALLED.
        shadowOf(app).checkActivities(true)
        run(auth).has("startIdentityAuth -> error ALIPAY_NOT_INSTALLED")
    }

    @Test
    fun wechatCallbacksReachBothEntryActivities() {
        val (wx, coach) = "com.fenvotor.fitness.wxapi.WXEntryActivity" to "com.fenvotor.fitness.coach.wxapi.WXEntryActivity"
        // Both WeChat entry activities must finish themselves during setup.
        assertEquals("finished $wx\nfinished $coach", run("start $wx", "start $coach"))
    }
}
