// Stand-in for the Lebo casting SDK (a device, not rebuilt): a receiver on the network, and the
// listener that browsing reports to.
package com.hpplay.sdk.source.browse.api

class LelinkServiceInfo(val uid: String, val name: String)

interface IBrowseListener {
    fun onBrowse(state: Int, lelinkServiceInfos: List<LelinkServiceInfo>?)
}
