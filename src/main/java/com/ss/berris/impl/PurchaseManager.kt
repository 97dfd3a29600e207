/*
 * The owning activity must forward its onPause and onResume here. resumed starts true, so a result
 * that arrives before the first onPause is delivered at once.
 */
package com.ss.berris.impl

import android.app.Activity
import billing.BillingDialog
import com.ss.berris.PurchaseResult

/**
 * Starts purchases for an activity and hands each result over once the activity is in front
 * again (a purchase may finish while it is paused).
 */
class PurchaseManager(private val activity: Activity) {

    private var resumed = true
    private var pending: (() -> Unit)? = null

    fun purchase(from: String, cb: (PurchaseResult.PurchaseStatus) -> Unit) {
        BillingDialog.showDialog(activity, from) { status ->
            if (resumed) {
                cb(status)
            } else {
                // Only one result waits: a second one arriving while paused replaces the first.
                pending = { cb(status) }
            }
        }
    }

    fun onPause() {
        resumed = false
    }

    fun onResume() {
        resumed = true
        pending?.invoke()
        pending = null
    }
}
