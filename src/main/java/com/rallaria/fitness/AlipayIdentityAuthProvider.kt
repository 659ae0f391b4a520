package com.rallaria.fitness

import io.flutter.plugin.common.MethodChannel

/**
 * Holds the one identity-auth call that waits for Alipay to come back on the return link.
 */
object AlipayIdentityAuthProvider {
    private var pendingResult: MethodChannel.Result? = null

    fun getAlipayIdentityAuthResult(): MethodChannel.Result? = pendingResult

    fun setAlipayIdentityAuthResult(result: MethodChannel.Result?) {
        pendingResult = result
    }
}
