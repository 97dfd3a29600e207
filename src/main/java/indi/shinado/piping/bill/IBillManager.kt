package indi.shinado.piping.bill

/**
 * The billing service the premium dialog talks to.
 */
interface IBillManager {

    /**
     * Looks up the details (price) of the given skus of one type and hands them to [cb].
     */
    fun querySkuDetails(skus: List<String>, type: String, cb: (List<SkuItem>?) -> Unit)

    /**
     * Starts the purchase of [sku]; the outcome goes to [callback].
     * Returns false when the purchase could not be started.
     */
    fun startPurchase(sku: String, callback: PurchaseItemCallback): Boolean
}
