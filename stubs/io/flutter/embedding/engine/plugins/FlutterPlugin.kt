// Stand-in for Flutter's plugin interface: told when the engine registers it.
package io.flutter.embedding.engine.plugins

import io.flutter.embedding.engine.FlutterEngine

interface FlutterPlugin {
    fun onAttachedToEngine(engine: FlutterEngine)
}
