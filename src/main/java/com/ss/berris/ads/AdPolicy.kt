/*
 * Decides whether to load an interstitial from a single remote boolean, read on each call and
 * logged together with the slot.
 */
package com.ss.berris.ads

import app.remoteconfig.RemoteConfigManager
import com.ss.common.Logger

object AdPolicy {
    /**
     * An interstitial is worth loading only when it may be shown: after a dialog closes without
     * points earned, which the remote config switches on.
     */
    fun shouldLoad(config: RemoteConfigManager, slot: Int): Boolean {
        val load = config.getBoolean(RemoteConfigManager.shouldDisplayAdNotEarningPts)
        Logger.d("AdPolicy", "shouldLoad $slot: $load")
        return load
    }
}
