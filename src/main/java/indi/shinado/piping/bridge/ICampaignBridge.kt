/*
 * Declares how a host draws a campaign into a launcher view and reports success, failure and
 * clicks through callbacks.
 */
package indi.shinado.piping.bridge

import android.view.ViewGroup

/**
 * A host that can show a campaign (house ad) inside a launcher's view.
 */
interface ICampaignBridge {
    fun displayCampaign(
        parent: ViewGroup,
        key: String,
        from: String,
        imageRatio: Int,
        onSucceed: () -> Unit,
        onFailed: () -> Unit,
        onClicked: () -> Unit,
    )
}
