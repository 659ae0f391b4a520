// Stand-in for wechat_kit's WechatCallbackActivity (WeChat service, not rebuilt): it takes
// WeChat's callback intent and finishes.
package io.github.v7lin.wechat_kit

import android.app.Activity
import android.os.Bundle
import android.util.Log

open class WechatCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("WechatCallbackActivity", "WeChat callback: $intent")
        finish()
    }
}
