/*
 * Carries a new premium state and a silent flag, which is false unless given.
 */
package com.ss.berris.premium

class PremiumChangedEvent(val premium: Boolean, val silent: Boolean = false)
