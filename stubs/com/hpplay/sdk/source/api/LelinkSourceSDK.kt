// Stand-in for the Lebo casting SDK (a device, not rebuilt). Receivers are on its "network" only
// when the start script or a test puts them there; browsing reports them, and connecting,
// mirroring and disconnecting report back through the listeners as a receiver would. The
// connected receiver reports player events when the start script or a test says so.
package com.hpplay.sdk.source.api

import android.content.Context
import com.hpplay.sdk.source.browse.api.IBrowseListener
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo

interface IConnectListener {
    fun onConnect(lelinkServiceInfo: LelinkServiceInfo?, code: Int)
    fun onDisconnect(lelinkServiceInfo: LelinkServiceInfo?, what: Int, extra: Int)
}

interface ILelinkPlayerListener {
    fun onLoading()
    fun onStart()
    fun onPause()
    fun onCompletion()
    fun onStop()
    fun onSeekComplete(time: Int)
    fun onInfo(what: Int, extra: Int)
    fun onError(what: Int, extra: Int)
    fun onVolumeChanged(volume: Float)
    fun onPositionUpdate(duration: Long, position: Long)
}

class LelinkSourceSDK private constructor() {
    private val network = ArrayList<LelinkServiceInfo>()
    private var browseListener: IBrowseListener? = null
    private var connectListener: IConnectListener? = null
    private var playListener: ILelinkPlayerListener? = null
    private var browsing = false
    private var connected: LelinkServiceInfo? = null

    fun bindSdk(context: Context) {}

    fun setBrowseResultListener(listener: IBrowseListener) {
        browseListener = listener
    }

    fun setConnectListener(listener: IConnectListener) {
        connectListener = listener
    }

    fun setPlayListener(listener: ILelinkPlayerListener) {
        playListener = listener
    }

    fun startBrowse() {
        browsing = true
        browseListener?.onBrowse(BROWSE_SUCCESS, ArrayList(network))
    }

    fun stopBrowse() {
        browsing = false
    }

    fun connect(info: LelinkServiceInfo) {
        connected = info
        connectListener?.onConnect(info, CONNECTED)
    }

    fun startMirror() {
        if (connected != null) playListener?.onStart()
    }

    fun stopPlay() {
        if (connected != null) playListener?.onStop()
    }

    fun disConnect(info: LelinkServiceInfo) {
        if (connected != info) return
        connected = null
        connectListener?.onDisconnect(info, DISCONNECTED, 0)
    }

    /** A receiver comes up on the network; a running browse reports it. */
    fun addReceiver(info: LelinkServiceInfo) {
        network.add(info)
        if (browsing) browseListener?.onBrowse(BROWSE_SUCCESS, ArrayList(network))
    }

    /** The connected receiver reports a player event with its numbers, e.g. onSeekComplete 1200. */
    fun report(event: String, numbers: List<String>) {
        val player = playListener.takeIf { connected != null } ?: return
        val n = numbers.map { it.toDouble() }
        when (event) {
            "onLoading" -> player.onLoading()
            "onStart" -> player.onStart()
            "onPause" -> player.onPause()
            "onCompletion" -> player.onCompletion()
            "onStop" -> player.onStop()
            "onSeekComplete" -> player.onSeekComplete(n[0].toInt())
            "onInfo" -> player.onInfo(n[0].toInt(), n[1].toInt())
            "onError" -> player.onError(n[0].toInt(), n[1].toInt())
            "onVolumeChanged" -> player.onVolumeChanged(n[0].toFloat())
            "onPositionUpdate" -> player.onPositionUpdate(n[0].toLong(), n[1].toLong())
            else -> throw IllegalArgumentException("unknown player event $event")
        }
    }

    companion object {
        private const val BROWSE_SUCCESS = 1
        private const val CONNECTED = 1
        private const val DISCONNECTED = 0
        private val instance = LelinkSourceSDK()

        @JvmStatic
        fun getInstance() = instance
    }
}
