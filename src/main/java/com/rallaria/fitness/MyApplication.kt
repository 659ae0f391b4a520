/*
 * Application entry point that runs the global setup once per process. It stores the application
 * context, initialises AppContextProvider, configures the UFile HTTP client and sets Ping++ debug
 * logging, then starts Sensors Analytics and FlutterMixPush. The analytics server is chosen from
 * the Walle channel written into the APK.
 */
package com.rallaria.fitness

import android.content.Context
import com.meituan.android.walle.WalleChannelReader
import com.mixpush.flutter_mixpush.FlutterMixPush
import com.pingplusplus.android.Pingpp
import com.sensorsdata.analytics.android.sdk.SAConfigOptions
import com.sensorsdata.analytics.android.sdk.SensorsAnalyticsAutoTrackEventType
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.rallaria.fitness.plugins.ufile.Ufile
import com.rallaria.fitness.utils.AppContextProvider
import io.flutter.app.FlutterApplication
import org.json.JSONObject

class MyApplication : FlutterApplication() {

    companion object {

        private const val JOYRUN_SERVER_URL_SUPER ="https://analytics.fitness-app.example/sa?project=production&token=YOUR_PRODUCTION_TOKEN"
        private const val TEST_SERVER_URL_SUPER = "https://analytics.fitness-app.example/sa?project=default&token=YOUR_DEFAULT_TOKEN"
        /**
         * Used when the APK has a Walle channel; builds with no channel report to
         * TEST_SERVER_URL_SUPER.
         */
        private var SA_SERVER_URL_SUPER = "https://analytics.fitness-app.example/sa?project=WG&token=YOUR_WG_TOKEN"

        var mContext: Context? = null

        val context: Context
            get() = mContext!!

        /**
         * @param context 上下文
         * @param debug   用以配置是否允许输出log
         */
        fun initApp(context: Context, debug: Boolean) {
            mContext = context
            AppContextProvider.init(context)
            // Must run before any Ufile upload, because it installs the client configuration that
            // uploads use.
            Ufile.configure()
            // 设置是否开启输出日志
            Pingpp.enableDebugLog(debug)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Runs before the analytics and push setup, so the context is already stored when they
        // start.
        initApp(this, false)
        initSensorsDataSDK()
        FlutterMixPush.init(this)
    }

    private fun initSensorsDataSDK() {
        // Any failure is only printed, so the app keeps running without analytics.
        try {
            // 神策分析
            val url = if (WalleChannelReader.getChannel(this) == null) TEST_SERVER_URL_SUPER else SA_SERVER_URL_SUPER
            // Automatic tracking is limited to app start and end events, SDK logging is off, and
            // crashes are tracked.
            val config = SAConfigOptions(url).setAutoTrackEventType(
                    SensorsAnalyticsAutoTrackEventType.APP_START or
                            SensorsAnalyticsAutoTrackEventType.APP_END
            ).enableLog( false).enableTrackAppCrash()
            SensorsDataAPI.startWithConfigOptions(this,config)
            val jsonObject = JSONObject()
            // Attached to every event: "C" for com.fenvotor.fitness, "B" for any other package
            // name.
            jsonObject.put("product_type", if(packageName == "com.fenvotor.fitness") "C" else "B")
            SensorsDataAPI.sharedInstance().registerSuperProperties(jsonObject)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
