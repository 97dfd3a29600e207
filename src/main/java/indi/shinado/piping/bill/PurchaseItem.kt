/*
 * Holds one purchase and the result codes reported with it.
 */
package indi.shinado.piping.bill

/**
 * One purchase as the store reports it.
 */
class PurchaseItem(val skuId: String, val orderId: String, val price: String) {

    companion object {
        /**
         * Success code; the billing test reads a successful purchase back with its state stored as
         * "0".
         */
        const val CODE_SUCCEED = 0

        /**
         * The store reported a purchase whose order id is not a valid store order id.
         */
        const val ERROR_CODE_INVALID_ID = -201
    }
}
