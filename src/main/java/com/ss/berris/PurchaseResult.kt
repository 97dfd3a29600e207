/*
 * A namespace class that holds only the status enum that purchase callbacks such as
 * startPurchase's receive.
 */
package com.ss.berris

/**
 * The outcome of a purchase flow (billing dialog, earn points, login).
 */
class PurchaseResult {
    enum class PurchaseStatus {
        NONE,
        PURCHASED_VIP,
        PURCHASED_SINGLE,
        EARN_POINTS,
        LOGGED_IN,
        PURCHASE_FAILED
    }
}
