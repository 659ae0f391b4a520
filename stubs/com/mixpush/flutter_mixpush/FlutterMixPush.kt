// Stand-in for MixPush's Flutter plugin (a push service, not rebuilt): init only logs.
package com.mixpush.flutter_mixpush

import android.content.Context
import android.util.Log

object FlutterMixPush {
    @JvmStatic
    fun init(context: Context) {
        Log.i("FlutterMixPush", "push stand-in for ${context.packageName}")
    }
}
