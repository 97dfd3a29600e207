/*
 * Opens EarnPointDialog for the feature and runs onUnlocked only when it reports APPLIED or
 * PURCHASED. Every result, failures included, first hides the host's progress and logs the
 * outcome.
 */
package billing

import com.ss.berris.ads.AdsHome
import com.ss.berris.store.EarnPointDialog
import indi.shinado.piping.bridge.IConfigBridge.Status

/**
 * Unlocks features for [from] once the user earns them in the earn-points dialog (or buys
 * premium there). Hides the host's progress when the dialog closes.
 */
class UnlockDialog(private val home: AdsHome, private val from: String) {

    fun start(onUnlocked: () -> Unit) {
        EarnPointDialog(home, from, "", true, null).showWithCallback {
            home.showProgress(false)
            home.log("unlock $from -> $it")
            if (it == Status.APPLIED || it == Status.PURCHASED) {
                onUnlocked()
            }
        }
    }
}
