// Stand-in for Flutter's navigation channel: a pushed route goes to Dart on "flutter/navigation".
package io.flutter.embedding.engine.systemchannels

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall

class NavigationChannel(private val messenger: BinaryMessenger) {
    fun pushRoute(route: String) = messenger.send("flutter/navigation", MethodCall("pushRoute", route))
}
