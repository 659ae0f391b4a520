/*
 * Adds the Agora plugin to the engine's plugins, logging rather than throwing if that fails.
 */
package io.flutter.plugins

import android.util.Log
import io.agora.agorartcengine.AgoraFlutterPlugin
import io.flutter.embedding.engine.FlutterEngine

/**
 * Registers the app's Flutter plugins with the engine.
 */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        // On failure startup continues without the plugin.
        try {
            flutterEngine.plugins.add(AgoraFlutterPlugin())
        } catch (e: Exception) {
            Log.e("GeneratedPluginRegistrant", "Error registering plugin agora_rtc_engine", e)
        }
    }
}
