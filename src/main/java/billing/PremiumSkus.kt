/*
 * Holds the fixed store product ids and billing type names, plus prices that setters cache in
 * memory. getPrice returns only the single-unlock price.
 */
package billing

/**
 * Store ids of the premium products and the prices last read from the store.
 */
object PremiumSkus {

    /**
     * All three prices start empty and live only in this object; getPrice gives an empty string
     * until setSinglePrice has been called.
     */
    private var singlePrice = ""
    private var vipDiscountPrice = ""
    private var vipOriginalPrice = ""

    fun singleSku() = "premium_single"

    fun vipSku() = "premium_vip"

    fun vipDiscountSku() = "premium_vip_discount"

    fun vipOriginalSku() = "premium_vip_original"

    fun subscriptionSku() = "premium_monthly"

    fun inAppType() = "inapp"

    fun subsType() = "subs"

    fun setSinglePrice(price: String) {
        singlePrice = price
    }

    fun setVipDiscountPrice(price: String) {
        vipDiscountPrice = price
    }

    fun setVipOriginalPrice(price: String) {
        vipOriginalPrice = price
    }

    /**
     * The price of unlocking a single item.
     */
    fun getPrice(): String = singlePrice
}
