/*
 * Runs a redeem flow behind a progress dialog. It looks up the code in the "Redeem" table and
 * refuses a missing or already redeemed record; otherwise it marks the record redeemed and saves
 * it. Only after that save succeeds does it store premium locally and post PremiumStateEvent.
 * Every path ends in finish, which hides the dialog and shows a toast. Call destroy when the
 * activity goes away, so later callbacks skip the dialog and the toast.
 */
package com.ss.berris.accounts

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.widget.Toast
import aris.hacker.launcher.madrid.R
import com.ss.berris.events.PremiumStateEvent
import com.ss.berris.impl.LocalPrefs
import com.ss.berris.saas.LeanCloudQuery
import com.ss.common.Logger
import indi.shinado.piping.saas.IFoundCallback
import indi.shinado.piping.saas.ISObject
import indi.shinado.piping.saas.ISucceedCallback
import org.greenrobot.eventbus.EventBus

/**
 * Redeems a code from the cloud's "Redeem" table: an unused code makes the user premium once.
 */
class RedeemHelper(private val activity: Activity) {

    private var dialog: Dialog? = null
    private var destroyed = false

    fun redeem(code: String) {
        dialog = ProgressDialog.show(activity, activity.getString(R.string.loading), activity.getString(R.string.please_wait))
        val query = LeanCloudQuery()
        query.setName("Redeem")
        query.equalTo("code", code)
        query.find(object : IFoundCallback {
            override fun found(objs: List<ISObject>?) {
                if (destroyed) return
                val record = objs?.firstOrNull()
                // Only the first match is checked; a record whose redeemed value reads "true" is
                // refused, and any other value, including none, lets the code through.
                if (record == null || record.getString("redeemed") == "true") {
                    Logger.d("RedeemHelper", "no such code: $code")
                    finish(activity.getString(R.string.redeem_code_invalid))
                } else {
                    markRedeemed(record)
                }
            }

            override fun onFailed(error: String?) {
                // A null error falls back to the invalid-code message.
                if (!destroyed) finish(error ?: activity.getString(R.string.redeem_code_invalid))
            }
        })
    }

    private fun markRedeemed(record: ISObject) {
        record.put("redeemed", true)
        record.save(object : ISucceedCallback {
            override fun onSucceed(id: String?) {
                // the code is used up now, so the grant is kept even if the helper was destroyed meanwhile
                LocalPrefs(activity).setPremium(true)
                EventBus.getDefault().post(PremiumStateEvent(true))
                if (!destroyed) finish(activity.getString(R.string.redeem_code_succeed))
            }

            override fun onFail(msg: String?) {
                if (!destroyed) finish(msg ?: activity.getString(R.string.redeem_code_invalid))
            }
        })
    }

    private fun finish(message: String) {
        dialog?.dismiss()
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    /**
     * The query or save already running is not cancelled; their callbacks only skip the dialog and
     * toast.
     */
    fun destroy() {
        destroyed = true
        dialog?.dismiss()
    }

}
