// Stand-in for the app store's billing library (the Google Play Billing wrapper billing.BillingClient).
// A local product catalogue with prices. Every purchase answers unpaid (cancelled by the user) unless
// a test has called BillingClient.payNext(orderId): then the next purchase goes through under that order id.
// Answers arrive on the main looper, as the store's would.
package billing

import android.app.Activity
import android.os.Handler
import android.os.Looper
import indi.shinado.piping.bill.IBillManager
import indi.shinado.piping.bill.PurchaseItem
import indi.shinado.piping.bill.PurchaseItemCallback
import indi.shinado.piping.bill.SkuItem

class BillingClient(activity: Activity) : IBillManager {

    companion object {
        /**
         * The store's response code for a purchase the user left without paying.
         */
        const val CODE_USER_CANCELLED = 1

        private var nextOrderId: String? = null

        /**
         * Makes the next purchase paid, reported with [orderId].
         */
        fun payNext(orderId: String) {
            nextOrderId = orderId
        }
    }

    private class Product(val sku: String, val type: String, val price: String)

    /**
     * Prices are fixed strings in this stub, while Google Play Billing returns the prices
     * configured in the store.
     */
    private val catalogue = listOf(
        Product(PremiumSkus.singleSku(), PremiumSkus.inAppType(), "\$1.99"),
        Product(PremiumSkus.vipSku(), PremiumSkus.inAppType(), "\$4.99"),
        Product(PremiumSkus.vipDiscountSku(), PremiumSkus.inAppType(), "\$2.99"),
        Product(PremiumSkus.vipOriginalSku(), PremiumSkus.inAppType(), "\$9.99"),
        Product(PremiumSkus.subscriptionSku(), PremiumSkus.subsType(), "\$0.99")
    )

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Connects to the store and hands over the whole catalogue.
     */
    fun setup(activity: Activity, cb: (List<SkuItem>?) -> Unit) {
        handler.post { cb(catalogue.map { SkuItem(it.sku, it.price) }) }
    }

    override fun querySkuDetails(skus: List<String>, type: String, cb: (List<SkuItem>?) -> Unit) {
        val found = catalogue.filter { it.sku in skus && it.type == type }.map { SkuItem(it.sku, it.price) }
        handler.post { cb(found) }
    }

    override fun startPurchase(sku: String, callback: PurchaseItemCallback): Boolean {
        val product = catalogue.find { it.sku == sku } ?: return false
        val orderId = nextOrderId
        nextOrderId = null
        // No purchase screen is shown here, unlike Google Play Billing, which launches its own
        // purchase flow; the answer is simply posted to the main looper.
        handler.post {
            if (orderId != null) {
                callback.onPurchasesUpdated(PurchaseItem(sku, orderId, product.price))
            } else {
                callback.onPurchaseCancelled(PurchaseItem(sku, "", product.price), CODE_USER_CANCELLED)
            }
        }
        return true
    }
}
