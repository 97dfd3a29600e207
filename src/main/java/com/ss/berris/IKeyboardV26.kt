/*
 * A separate capability that applies the saved keyboard settings again in one call.
 */
package com.ss.berris

interface IKeyboardV26 {
    /**
     * Applies the keyboard settings saved in the configurations again.
     */
    fun refreshKeyboard(value: Int)
}
