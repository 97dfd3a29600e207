/*
 * Checks store order ids against a fixed pattern and wires the OK button of the VIP dialog.
 */
package verify

import android.app.Dialog
import android.content.Context
import android.view.View
import aris.hacker.launcher.madrid.R

object PurchaseVerifier {

    /**
     * Store order ids look like "GPA.1234-5678-9012-34567"; renewals of a subscription add "..N".
     */
    private val orderIdFormat = Regex("GPA\\.\\d{4}-\\d{4}-\\d{4}-\\d{5}(\\.\\.\\d+)?")

    /**
     * matches requires the whole string to fit, so "12345" fails and an id with a renewal suffix
     * such as "..0" passes.
     */
    fun isValidOrderId(orderId: String): Boolean = orderIdFormat.matches(orderId)

    /**
     * Lets the OK button close the "became VIP" dialog.
     */
    fun decorate(dialog: Dialog) {
        dialog.findViewById<View>(R.id.btn_ok)?.setOnClickListener { dialog.dismiss() }
    }

    fun getStoreUrl(context: Context, packageName: String): String {
        return "https://play.google.com/store/apps/details?id=$packageName"
    }
}
