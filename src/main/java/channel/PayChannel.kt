/*
 * Starts a Pingpp payment for a Flutter "pay" call and answers that call later with the outcome.
 * At most one pending Result is held in payResult. The host activity must forward onActivityResult
 * and onResume, and each of them completes and clears it. Android delivers onActivityResult before
 * onResume, so onResume finds a pending result only when no payment result came back.
 */
package channel

import android.app.Activity
import android.content.Intent
import com.pingplusplus.android.Pingpp
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class PayChannel(private val activity: Activity) {
    private val channelName = "com.rallaria.fitness/pay"
    private var payResult: MethodChannel.Result?=null
        fun registerWith(flutterEngine: FlutterEngine) {
        MethodChannel(
            flutterEngine.dartExecutor,
            channelName
        )
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "pay" -> {
                        // The argument must be a String, or the cast throws.
                        val data = call.arguments as String
//                        pingpp相关
                        Pingpp.createPayment(activity, data)
                        // The reply is deferred until onActivityResult or onResume. A second "pay"
                        // before then answers the pending call with an error and takes its place.
                        payResult?.error("error","支付被新的支付请求替换",null)
                        payResult=result
                    }
                    else -> {
                    }
                }
            }


    }
    //页面通过此回调返回
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        // Results for other request codes are ignored and leave the pending call open.
        if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
            val payInfo = HashMap<String,String?>()

            // The !! throws if the returned intent carries no extras.
            payInfo.put("pay_result" ,data.extras!!.getString("pay_result"));
            payInfo.put("error_msg" ,data.extras!!.getString("error_msg")) ;//错误信息
            payInfo.put("extra_msg" ,data.extras!!.getString("extra_msg")) ;
            payResult?.success(payInfo)
            payResult=null
        }

    }

    fun onResume() {
        if(payResult!=null){
            Exception("支付页面没有通过 onActivityResult 返回").printStackTrace()
            payResult?.error("error","支付页面没有通过正常返回",null)
            payResult=null
        }
    }
}
