// Stand-in for Flutter's platform channels (no Dart VM here), in process, with the engine's rules:
// a handler's exception becomes an error reply; replies and events off the main thread, second
// replies and values outside the standard codec throw. Dart gets listOf(value) for success,
// listOf(code, message, details) for an error, null for "not implemented".
package io.flutter.plugin.common

import android.os.Looper
import android.util.Log

interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: ((Any?, (Any?) -> Unit) -> Unit)?)
    fun send(channel: String, message: Any?)
}

fun checkMainThread() = check(Looper.myLooper() == Looper.getMainLooper()) {
    "Methods marked with @UiThread must be executed on the main thread. Current thread: " +
        Thread.currentThread().name
}

/** The standard message codec's types; anything else throws as the codec does. */
fun checkCodec(value: Any?): Any? = value.also {
    when (value) {
        null, is Boolean, is Number, is String, is ByteArray, is IntArray, is LongArray, is DoubleArray -> {}
        is List<*> -> value.forEach { checkCodec(it) }
        is Map<*, *> -> value.forEach { (k, v) -> checkCodec(k); checkCodec(v) }
        else -> throw IllegalArgumentException("Unsupported value: '$value' of type '${value.javaClass}'")
    }
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            { message, reply ->
                val result = Reply(reply)
                try {
                    h.onMethodCall(message as MethodCall, result)
                } catch (e: RuntimeException) {
                    Log.e("MethodChannel#$name", "Failed to handle method call", e)
                    result.error("error", e.message, Log.getStackTraceString(e))
                }
            }
        })
    }

    private class Reply(private val reply: (Any?) -> Unit) : Result {
        private var submitted = false

        private fun submit(envelope: Any?) {
            checkMainThread()
            check(!submitted) { "Reply already submitted" }
            submitted = true
            reply(envelope)
        }

        override fun success(result: Any?) = submit(listOf(checkCodec(result)))
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            submit(listOf(errorCode, errorMessage, checkCodec(errorDetails)))
        override fun notImplemented() = submit(null)
    }
}

/** Dart listens with the call "listen" and stops with "cancel"; events go to Dart by the name. */
class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            { message, reply ->
                val call = message as MethodCall
                when (call.method) {
                    "listen" -> h.onListen(call.arguments, object : EventSink {
                        override fun success(event: Any?) = messenger.send(name, checkCodec(event))
                    })
                    "cancel" -> h.onCancel(call.arguments)
                }
                reply(listOf(null))
            }
        })
    }
}
