// Stand-in for Flutter's engine (no Dart VM here): its messenger, navigation channel and plugins.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.systemchannels.NavigationChannel

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val navigationChannel = NavigationChannel(dartExecutor)
    val plugins = Plugins()

    inner class Plugins {
        fun add(plugin: FlutterPlugin) = plugin.onAttachedToEngine(this@FlutterEngine)
    }
}
