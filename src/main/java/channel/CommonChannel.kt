/*
 * Answers Flutter method calls on one MethodChannel with facts about the install (distribution
 * channel, build meta-data, launch link, Wi-Fi name) and with a few window and activity actions.
 * registerWith must run once the engine exists. From then on the handler reads the activity and
 * the two public mutable properties, launchUrl and joyrunInfo, which can be set from outside
 * before Dart asks for them. getChannel feeds both "getChannel" and "debugMode". So the mode Dart
 * sees depends, in that order, on the package name, the channel stamp that WalleChannelReader
 * reads and the CHANNEL_VALUE meta-data.
 */
package channel

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import android.view.View
import android.view.WindowManager
import com.meituan.android.walle.WalleChannelReader
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Serves the "com.fenvotor.fitness/common" channel. Every known method replies exactly once, and
 * unknown names get an error reply.
 */
class CommonChannel(private val activity: Activity) {

    /**
     * Creates the channel on the engine's Dart executor and installs one handler. Calling this
     * again for the same engine and name replaces the earlier handler.
     */
    fun registerWith(flutterEngine: FlutterEngine) {
        MethodChannel(
            flutterEngine.dartExecutor,
            "com.fenvotor.fitness/common"
        )
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "getJoyrunInfo" -> {
                        // Sends the map as it stands, so Dart gets an empty map unless entries
                        // were put into joyrunInfo first.
                        result.success(joyrunInfo)
                    }
                    "getChannel" -> {
                        result.success(getChannel())
                    }
                    "getVersionInfo" -> {
                        // GET_META_DATA is required for metaData to be filled in at all.
                        val appInfo = activity.packageManager.getApplicationInfo(
                            activity.packageName,
                            PackageManager.GET_META_DATA
                        )
                        // Absent keys fall back to 0 or the empty string, so the reply always
                        // holds all four entries.
                        val gitCodeVersion = appInfo.metaData.getInt("GIT_CODE_VERSION", 0)
                        val gitCodeBranch =
                            appInfo.metaData.getString("GIT_CODE_BRANCH", "")
                        val flutterVersionCode =
                            appInfo.metaData.getInt("flutterVersionCode", 0)
                        val flutterVersionName =
                            appInfo.metaData.getString("flutterVersionName", "")
                        val info = HashMap<String, Any>()
                        info.put("gitCodeVersion", gitCodeVersion)
                        // getString with a default returns that default for a missing or null
                        // value, so these !! do not throw on absent keys.
                        info.put("gitCodeBranch", gitCodeBranch!!)
                        info.put("flutterVersionCode", flutterVersionCode)
                        info.put("flutterVersionName", flutterVersionName!!)

                        result.success(info)
                    }
                    "debugMode" -> {
                        // Maps the channel to 0 for "debug", 1 for "alpha" and 2 for anything
                        // else. For "joyrun_inner" the alpha_mode extra defaults to true, so a
                        // launch of co.runner.app without that extra gives 1, and one with
                        // alpha_mode=false gives 2.
                        val channel = getChannel()
                        Log.e("debugMode", channel)
                        val mode = when (channel) {
                            "joyrun_inner" -> {
                                val alphaMode =
                                    activity.intent.getBooleanExtra("alpha_mode", true)
                                Log.e("debugMode-alphaMode", alphaMode.toString())
                                if (alphaMode) 1 else 2
                            }
                            "debug" -> 0
                            "alpha" -> 1
                            else -> 2
                        }
                        result.success(mode)
                    }
                    "hideStatusBar" -> {
                        // FLAG_FULLSCREEN hides the status bar for this window, and
                        // "showStatusBar" clears the same flag.
                        activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                        result.success(true)
                    }
                    "showStatusBar" -> {
                        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                        result.success(true)
                    }
                    "hideNavigation" -> {
                        val decorView = activity.window.decorView
                        // With IMMERSIVE_STICKY both bars stay hidden and reappear only briefly
                        // when the user swipes from an edge.
                        val uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                                View.SYSTEM_UI_FLAG_FULLSCREEN or
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        decorView.systemUiVisibility = uiOptions
                        result.success(true)
                    }
                    "showNavigation" -> {
                        val decorView = activity.window.decorView
                        // Setting 0 clears the three flags set by "hideNavigation" and any other
                        // system UI flags as well.
                        decorView.systemUiVisibility = 0
                        result.success(true)
                    }
                    "closeApp" -> {
                        // "closeApp" and "finishActivity" both only finish this activity and
                        // differ just in the reply, true versus "".
                        activity.finish()
                        result.success(true)
                    }
                    "finishActivity" -> {
                        activity.finish()
                        result.success("")
                    }
                    "openFlutter" -> {
                        call.arguments as String
                        result.success("");
                    }
                    "getLaunchUrl" -> {
                        // The launch URL is handed out once. After it is sent the field is
                        // cleared, so a second call returns "" until it is assigned again.
                        result.success(launchUrl)
                        launchUrl = ""
                    }
                    "getWiFiName" -> {
                        // From O onwards the name is the active network's extraInfo, or null with no
                        // active network. Before O it is WifiManager's SSID, which Android may wrap
                        // in double quotes.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val connectivityManager =
                                activity.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            val wifiInfo = connectivityManager.activeNetworkInfo
                            result.success(wifiInfo?.extraInfo)
                            return@setMethodCallHandler
                        }
                        val wifiManager =
                            activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                        val wifiInfo = wifiManager.connectionInfo
                        result.success(wifiInfo.ssid)
                    }
                    "setupWeChatPlatform" -> {
                        result.success(true)
                    }
                    else -> {
                        // Replies with the error code "FlutterMethodNotImplemented" and empty
                        // message and details.
                        result.error("FlutterMethodNotImplemented", "", "")
                    }
                }
            }
    }

    /**
     * Read and then reset to "" by "getLaunchUrl".
     */
    var launchUrl = ""
    /**
     * Gives "joyrun_inner" for the package co.runner.app. Otherwise it uses the channel that
     * WalleChannelReader finds in the installed APK, and when there is none it falls back to the
     * CHANNEL_VALUE manifest meta-data.
     */
    private fun getChannel(): String {
        if (activity.packageName == "co.runner.app") return "joyrun_inner"

        var channel = WalleChannelReader.getChannel(activity.applicationContext);
        if (channel == null) {
            // 获取指定渠道变量值
            val applicationInfo = activity.packageManager.getApplicationInfo(
                activity.packageName,
                PackageManager.GET_META_DATA
            )

            channel = applicationInfo.metaData.getString("CHANNEL_VALUE")
        }
        // If neither source yields a value, this !! throws, so the calling branch fails instead of
        // replying with null.
        return channel!!
    }

    /**
     * Returned unchanged by "getJoyrunInfo". Being a public var, it can be filled or replaced from
     * outside.
     */
    var joyrunInfo = HashMap<Any, Any>()
}
