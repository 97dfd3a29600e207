package com.ss.arison.events

/**
 * Holds one int for a keyboard change.
 */
class KeyboardChangedEvent(val value: Int)
