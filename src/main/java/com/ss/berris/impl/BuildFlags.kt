/*
 * Fixed switches for this flavour, read from Java and Kotlin; every value is a constant.
 */
package com.ss.berris.impl

/**
 * Switches of this build flavour ("madrid").
 */
object BuildFlags {
    @JvmStatic
    fun flavor(): String {
        return "madrid"
    }

    /**
     * The config entry opens HomeConfigDialog, not the full settings page.
     */
    @JvmStatic
    fun useSettingsPage(): Boolean {
        return false
    }

    /**
     * No pro console themes in this flavour; the console is picked from the selectors.
     */
    @JvmStatic
    fun hasProConsole(): Boolean {
        return false
    }
}
