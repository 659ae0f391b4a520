// Stand-in for Agora's RTC Flutter plugin (an RTC service, not rebuilt): it only notes that the
// engine registered it.
package io.agora.agorartcengine

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin

class AgoraFlutterPlugin : FlutterPlugin {
    override fun onAttachedToEngine(engine: FlutterEngine) {
        isRegister = true
    }

    companion object {
        var isRegister = false
    }
}
