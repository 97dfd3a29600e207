/*
 * Receives the outcome of a purchase started through IBillManager.startPurchase.
 */
package indi.shinado.piping.bill

interface PurchaseItemCallback {

    fun onPurchasesUpdated(item: PurchaseItem)

    fun onPurchaseCancelled(item: PurchaseItem, code: Int)
}
