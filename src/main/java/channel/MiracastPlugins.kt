/*
 * Bridges the MiracastHandler singleton to Flutter, using a method channel for commands and
 * queries and an event channel for pushed callbacks. registerWith wires this one object as both
 * the call handler and the stream handler. Events reach Dart only after Dart listens on the event
 * channel, which sets sink, and calls "addMiracastListener". Each callback becomes a map tagged
 * with its name under "event" and is posted to the main thread, where it is dropped if no sink is
 * set. Device lists cross as a JSON string of name and uid pairs.
 */
package channel

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo
import com.rallaria.fitness.rtc.handler.MiracastHandler
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MiracastPlugins : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Set by onListen and cleared by onCancel. sendEvent reads it on the main thread.
     */
    var sink: EventChannel.EventSink? = null

    fun registerWith(flutterEngine: FlutterEngine) {
        val mMethodChannel =
            MethodChannel(flutterEngine.dartExecutor, "com.rallaria.fitness/miracast")
        val mEventChannel =
            EventChannel(flutterEngine.dartExecutor, "com.rallaria.fitness/miracast_event")

        mMethodChannel.setMethodCallHandler(this)
        mEventChannel.setStreamHandler(this)
    }

    /**
     * Bound to the main looper, so every EventSink call runs on the platform thread, as Flutter
     * requires.
     */
    var mEventHandler: Handler = Handler(Looper.getMainLooper())

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startBrowse" -> {
                MiracastHandler.getInstance().startBrowse()
                result.success(null)
            }
            "stopBrowse" -> {
                MiracastHandler.getInstance().stopBrowse()
                result.success(null)
            }
            "getLelinkInfoList" -> {
                // Copies each known device into a LelinkInfo, where the !! throws if an entry, its
                // name or its uid is null. The Gson JSON string, for example
                // [{"name":"TV","uid":"a1"}], is replied under "lelinkInfoList".
                val lelinkInfoList = ArrayList<LelinkInfo>()
                MiracastHandler.getInstance().mLelinkServiceInfoList.forEach {
                    lelinkInfoList.add(LelinkInfo(it!!.name!!, it.uid!!))
                }
                result.success(hashMapOf("lelinkInfoList" to Gson().toJson(lelinkInfoList)))
            }
            "getSelectLelinkInfo" -> {
                // Replies with the uid and name of the selected device, or with null when none is
                // selected.
                if (MiracastHandler.getInstance().mSelectInfo != null) {
                    val info = HashMap<String, Any>()
                    info["uid"] = MiracastHandler.getInstance().mSelectInfo!!.uid!!
                    info["name"] = MiracastHandler.getInstance().mSelectInfo!!.name!!
                    result.success(info)
                } else {
                    result.success(null)
                }
            }
            "startMirror" -> {
                // uid is null when Dart omits the argument, and it is passed on as is.
                val uid = call.argument<String>("uid")
                MiracastHandler.getInstance().startMirror(uid)
                result.success(null)
            }
            "disConnect" -> {
                MiracastHandler.getInstance().disConnect()
                result.success(null)
            }
            "isPlayMirror" -> {
                result.success(MiracastHandler.getInstance().isPlayMirror)
            }
            "addMiracastListener" -> {
                // The same listener instance is added and removed, so "removeMiracastListener"
                // detaches exactly what "addMiracastListener" attached.
                MiracastHandler.getInstance().addListener(mMiracastListener)
                result.success(null)
            }
            "removeMiracastListener" -> {
                MiracastHandler.getInstance().removeListener(mMiracastListener)
                result.success(null)
            }
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    /**
     * Carries only what Dart needs. Gson uses the property names name and uid as the JSON keys.
     */
    data class LelinkInfo(var name: String, val uid: String)

    /**
     * Callbacks with empty bodies (onPositionUpdate, onStart, onError) send no event.
     */
    val mMiracastListener = object : MiracastHandler.IMiracastListener {
        override fun onPositionUpdate(duration: Long, position: Long) {

        }

        override fun onStart() {

        }

        override fun onLoading() {
            val event = HashMap<String, Any>()
            sendEvent("onLoading", event)
        }

        override fun onPause() {
            val event = HashMap<String, Any>()
            sendEvent("onPause", event)
        }

        override fun onCompletion() {
            val event = HashMap<String, Any>()
            sendEvent("onCompletion", event)
        }

        /**
         * The seek time is sent under the key "code".
         */
        override fun onSeekComplete(time: Int) {
            val event = HashMap<String, Any>()
            event["code"] = time
            sendEvent("onSeekComplete", event)
        }

        override fun onStop() {
            val event = HashMap<String, Any>()
            sendEvent("onStop", event)
        }

        override fun onError(what: Int, extra: Int) {

        }

        override fun onInfo(what: Int, extra: Int) {
            val event = HashMap<String, Any>()
            event["what"] = what
            event["extra"] = extra
            sendEvent("onInfo", event)
        }

        /**
         * Sends state as "code" and the list in the same JSON shape as "getLelinkInfoList". A null
         * list gives "[]".
         */
        override fun onBrowse(state: Int, lelinkServiceInfos: List<LelinkServiceInfo>?) {
            Log.e("MiracastPlugins", "onBrowse")
            val lelinkInfoList = ArrayList<LelinkInfo>()
            lelinkServiceInfos?.forEach {
                lelinkInfoList.add(LelinkInfo(it.name, it.uid))
            }

            val event = HashMap<String, Any>()
            event["code"] = state
            event["lelinkInfoList"] = Gson().toJson(lelinkInfoList)
            sendEvent("onBrowse", event)
        }

        /**
         * lelinkName and lelinkUid are present only when the service info is non-null, so Dart
         * must allow for those keys being missing.
         */
        override fun onConnect(lelinkServiceInfo: LelinkServiceInfo?, code: Int) {
            Log.e("MiracastPlugins", "onConnect")
            val event = HashMap<String, Any>()
            event["code"] = code
            if (lelinkServiceInfo != null) {
                event["lelinkName"] = lelinkServiceInfo.name
                event["lelinkUid"] = lelinkServiceInfo.uid
            }
            sendEvent("onConnect", event)
        }

        override fun onDisconnect(lelinkServiceInfo: LelinkServiceInfo?, what: Int, extra: Int) {
            Log.e("MiracastPlugins", "onDisconnect")
            val event = HashMap<String, Any>()
            event["what"] = what
            event["extra"] = extra
            if (lelinkServiceInfo != null) {
                event["lelinkName"] = lelinkServiceInfo.name
                event["lelinkUid"] = lelinkServiceInfo.uid
            }
            sendEvent("onDisconnect", event)
        }

        override fun onVolumeChanged(volume: Float) {
            val event = HashMap<String, Any>()
            event["volume"] = volume
            sendEvent("onVolumeChanged", event)
        }
    }

    /**
     * Adds the "event" key to the caller's map and posts it. The sink is checked when the post
     * runs, so an event posted before onListen or after onCancel is lost. For example, onInfo(3,
     * 7) sends {"what":3,"extra":7,"event":"onInfo"}.
     */
    fun sendEvent(eventName: String, event: HashMap<String, Any>) {
        event["event"] = eventName
        mEventHandler.post {
            if (sink != null) {
                sink?.success(event)
            }
        }
    }


}
