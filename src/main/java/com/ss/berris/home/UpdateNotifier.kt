/*
 * Shows an update prompt whose positive button opens the store page PurchaseVerifier returns for
 * this package; cancel just closes it, and from is only logged.
 */
package com.ss.berris.home

import android.app.AlertDialog
import android.content.Context
import aris.hacker.launcher.madrid.R
import com.ss.common.Logger
import indi.shinado.piping.utils.WebsiteUtil
import verify.PurchaseVerifier

/**
 * Asks the user to update the app; "Update" opens the app's store page.
 */
class UpdateNotifier(private val context: Context) {
    fun notifyUpdate(from: String) {
        Logger.d("UpdateNotifier", "notifyUpdate: $from")
        AlertDialog.Builder(context)
            .setMessage(R.string.store_update_message)
            .setPositiveButton(R.string.store_update) { _, _ ->
                WebsiteUtil.start(context, PurchaseVerifier.getStoreUrl(context, context.packageName))
            }
            .setNegativeButton(R.string.store_cancel, null)
            .show()
    }
}
