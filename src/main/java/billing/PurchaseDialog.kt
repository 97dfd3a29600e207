/*
 * Builds the offer dialog from its layout and wires three buttons, with the type choosing the
 * message and what the free button does. Results reach the one listener by two paths. Closing the
 * dialog reports the stored status. The premium button first detaches the dismiss listener, so
 * only the billing dialog's callback reports. Call setOnResultListener before the user can act,
 * because until then the listener does nothing.
 */
package billing

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.TextView
import aris.hacker.launcher.madrid.R
import com.ss.berris.PurchaseResult
import com.ss.berris.home.DefaultHomeHelper
import com.ss.berris.store.GoPremiumFreeActivity
import indi.shinado.piping.bridge.IConfigBridge.Status

/**
 * Offers a locked feature [name] for premium, or for free: by earning points
 * (TYPE_FREE_METHOD, reports GO_EARN_POINTS) or by setting this app as the default home
 * (TYPE_SET_DEFAULT). The result listener gets PURCHASED, GO_EARN_POINTS or NONE.
 */
class PurchaseDialog(
    private val activity: Activity,
    private val name: String,
    private val type: Int
) : Dialog(activity, indi.shinado.piping.pipes.R.style.MGDialog) {

    companion object {
        const val TYPE_FREE_METHOD = 1
        const val TYPE_SET_DEFAULT = 2

        /**
         * Always gives TYPE_FREE_METHOD, the earn-points variant.
         */
        fun defaultPlacement(): Int = TYPE_FREE_METHOD
    }

    /**
     * Reported by the dismiss listener; stays NONE unless the earn-points path runs.
     */
    private var status = Status.NONE
    private var listener: (Status) -> Unit = {}

    init {
        setContentView(R.layout.dialog_purchase)
        val setDefault = type == TYPE_SET_DEFAULT
        findViewById<TextView>(R.id.purchase_message).setText(
            if (setDefault) R.string.purchase_set_default_message else R.string.purchase_free_method_message
        )
        val free = findViewById<TextView>(R.id.btn_free_method)
        free.setText(if (setDefault) R.string.set_default_home else R.string.earn_points_for_free)
        // Logs the chosen path under this feature's name before acting on it, so the funnel
        // records the tap even if settings fail to open.
        free.setOnClickListener {
            PremiumLogger.log(activity, name, if (setDefault) "set_default" else "earn_points")
            if (setDefault) {
                DefaultHomeHelper(activity).launchSettings()
            } else {
                // Only this branch changes status, so cancel and the set-default path both report
                // NONE when the dialog closes.
                status = Status.GO_EARN_POINTS
                GoPremiumFreeActivity.start(activity, name)
            }
            // Dismissing runs the dismiss listener set below, which passes the current status to
            // the result listener.
            dismiss()
        }
        findViewById<View>(R.id.btn_go_premium).setOnClickListener {
            // the purchase reports to the listener instead of the dismissal
            setOnDismissListener(null)
            dismiss()
            BillingDialog.showDialog(activity, name) {
                PremiumLogger.log(activity, name, "purchase_$it")
                // Only the VIP and single purchase statuses count as bought; any other
                // PurchaseStatus reports NONE to the listener.
                val bought = it == PurchaseResult.PurchaseStatus.PURCHASED_VIP
                        || it == PurchaseResult.PurchaseStatus.PURCHASED_SINGLE
                listener(if (bought) Status.PURCHASED else Status.NONE)
            }
        }
        findViewById<View>(R.id.btn_cancel).setOnClickListener { dismiss() }
        // Set last, so every dismiss except the premium path reports exactly once.
        setOnDismissListener { listener(status) }
    }

    /**
     * Replaces any earlier listener; only the latest one gets the result.
     */
    fun setOnResultListener(listener: (Status) -> Unit) {
        this.listener = listener
    }
}
