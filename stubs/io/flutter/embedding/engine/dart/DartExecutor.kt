// Stand-in for Flutter's DartExecutor (no Dart VM here): channels deliver in-process by name.
// The Dart side (the start script, the tests) is `dart`, and calls the platform through `dispatch`.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.checkMainThread

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, (Any?, (Any?) -> Unit) -> Unit>()

    override fun setMessageHandler(channel: String, handler: ((Any?, (Any?) -> Unit) -> Unit)?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, message: Any?) {
        checkMainThread()
        dart?.invoke(channel, message)
    }

    /** A message from Dart; false when nothing handles that channel. */
    fun dispatch(channel: String, message: Any?, reply: (Any?) -> Unit): Boolean {
        val handler = handlers[channel] ?: return false
        handler(message, reply)
        return true
    }

    companion object {
        /** The Dart side: receives every message that the platform sends, by channel name. */
        var dart: ((String, Any?) -> Unit)? = null
    }
}
