// Stand-in for the Ping++ SDK (a payment service, not rebuilt): createPayment opens the stand-in
// payment screen for result, and that screen always answers unpaid.
package com.pingplusplus.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle

object Pingpp {
    const val REQUEST_CODE_PAYMENT = 1
    @JvmStatic
    fun enableDebugLog(debug: Boolean) {}

    @JvmStatic
    fun createPayment(activity: Activity, data: String) {
        activity.startActivityForResult(
            Intent(activity, PaymentActivity::class.java).putExtra("charge", data), REQUEST_CODE_PAYMENT
        )
    }
}

class PaymentActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_OK, Intent().putExtra("pay_result", "fail").putExtra("error_msg", "unpaid"))
        finish()
    }
}
