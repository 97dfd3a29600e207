/*
 * An event with no fields; its type alone is the signal.
 */
package com.ss.arison.plugins

class PurchaseUnlockWidgetsEvent
