/*
 * Keeps one process-wide casting session on top of the SDK singleton. On creation it becomes the
 * SDK's browse, connect and player listener. It copies browse results into mLelinkServiceInfoList,
 * tracks mirroring from player start and stop and from disconnects, and forwards every callback to
 * its registered listeners. startMirror only connects; mirroring is started from onConnect once
 * the selected receiver reports back.
 */
package com.rallaria.fitness.rtc.handler

import com.hpplay.sdk.source.api.IConnectListener
import com.hpplay.sdk.source.api.ILelinkPlayerListener
import com.hpplay.sdk.source.api.LelinkSourceSDK
import com.hpplay.sdk.source.browse.api.IBrowseListener
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo
import com.rallaria.fitness.utils.AppContextProvider
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Casts the screen over the Lebo SDK: browses for receivers, connects to the chosen one and mirrors
 * to it. Every browse, connect, disconnect and player callback is handed on to the listeners.
 */
class MiracastHandler private constructor() : MiracastHandler.IMiracastListener {

    /**
     * Joins the three SDK listener interfaces, so one object can receive every callback this class
     * forwards.
     */
    interface IMiracastListener : IBrowseListener, IConnectListener, ILelinkPlayerListener

    companion object {
        private var mInstance: MiracastHandler? = null

        /**
         * Synchronized, so concurrent first calls create one instance and bind the SDK listeners
         * once.
         */
        @Synchronized
        fun getInstance(): MiracastHandler = mInstance ?: MiracastHandler().also { mInstance = it }
    }

    private val sdk = LelinkSourceSDK.getInstance()
    /**
     * Copy-on-write: a listener can add or remove listeners during a forwarded callback, because
     * forEach walks a snapshot.
     */
    private val listeners = CopyOnWriteArrayList<IMiracastListener>()

    /** The receivers that the last browse found. */
    val mLelinkServiceInfoList = CopyOnWriteArrayList<LelinkServiceInfo>()

    /** The receiver chosen by startMirror; null before any. */
    var mSelectInfo: LelinkServiceInfo? = null
        private set

    /** True while the screen is mirrored. */
    var isPlayMirror = false
        private set

    /**
     * AppContextProvider.init must have run first, since reading its unset lateinit context
     * throws; the three setters then make this handler the SDK's listener.
     */
    init {
        sdk.bindSdk(AppContextProvider.context)
        sdk.setBrowseResultListener(this)
        sdk.setConnectListener(this)
        sdk.setPlayListener(this)
    }

    fun addListener(listener: IMiracastListener) {
        // addIfAbsent keeps a listener from being registered twice and getting every event twice.
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: IMiracastListener) {
        listeners.remove(listener)
    }

    fun startBrowse() = sdk.startBrowse()

    fun stopBrowse() = sdk.stopBrowse()

    /** Connects to the found receiver with this uid and mirrors to it; any other uid starts nothing. */
    fun startMirror(uid: String?) {
        // Only receivers from the last browse can be chosen; a null or unknown uid, e.g. u9 when
        // only u1 and u2 were found, returns before the selection changes.
        val info = mLelinkServiceInfoList.firstOrNull { it.uid == uid } ?: return
        mSelectInfo = info
        // Mirroring is not started here; onConnect starts it when this receiver reports back.
        sdk.connect(info)
    }

    fun disConnect() {
        // Does nothing before any receiver was selected; the selection is kept after
        // disconnecting.
        val info = mSelectInfo ?: return
        sdk.stopPlay()
        sdk.disConnect(info)
    }

    override fun onBrowse(state: Int, lelinkServiceInfos: List<LelinkServiceInfo>?) {
        // Replaces the list with the latest result instead of merging, so a receiver missing from
        // a later browse can no longer be mirrored; a null result leaves the list empty.
        mLelinkServiceInfoList.clear()
        lelinkServiceInfos?.let { mLelinkServiceInfoList.addAll(it) }
        listeners.forEach { it.onBrowse(state, lelinkServiceInfos) }
    }

    override fun onConnect(lelinkServiceInfo: LelinkServiceInfo?, code: Int) {
        listeners.forEach { it.onConnect(lelinkServiceInfo, code) }
        // Listeners hear of the connect first; mirroring starts only when the connected info
        // equals the selected one, so any other connect is only forwarded.
        if (lelinkServiceInfo == mSelectInfo) sdk.startMirror()
    }

    override fun onDisconnect(lelinkServiceInfo: LelinkServiceInfo?, what: Int, extra: Int) {
        // Any disconnect clears the flag, whichever receiver it came from.
        isPlayMirror = false
        listeners.forEach { it.onDisconnect(lelinkServiceInfo, what, extra) }
    }

    override fun onStart() {
        isPlayMirror = true
        listeners.forEach { it.onStart() }
    }

    override fun onStop() {
        isPlayMirror = false
        listeners.forEach { it.onStop() }
    }

    /**
     * The remaining player callbacks keep no state and only forward.
     */
    override fun onLoading() = listeners.forEach { it.onLoading() }
    override fun onPause() = listeners.forEach { it.onPause() }
    override fun onCompletion() = listeners.forEach { it.onCompletion() }
    override fun onSeekComplete(time: Int) = listeners.forEach { it.onSeekComplete(time) }
    override fun onInfo(what: Int, extra: Int) = listeners.forEach { it.onInfo(what, extra) }
    override fun onError(what: Int, extra: Int) = listeners.forEach { it.onError(what, extra) }
    override fun onVolumeChanged(volume: Float) = listeners.forEach { it.onVolumeChanged(volume) }
    override fun onPositionUpdate(duration: Long, position: Long) =
        listeners.forEach { it.onPositionUpdate(duration, position) }
}
