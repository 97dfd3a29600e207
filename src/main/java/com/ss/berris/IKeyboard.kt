/*
 * Keyboard look and behaviour setters of a launcher; SettingsExtras marks a launcher as
 * keyboard-capable exactly when it implements this interface.
 */
package com.ss.berris

interface IKeyboard {
    fun setKeyboardTextColor(color: Int)

    fun setKeyboardBackgroundColor(color: Int)

    fun setKeyboardSoundEffectEnabled(enabled: Boolean)

    fun setKeyboardHeight(height: Int)

    fun setKeyboardStyle(style: Int)

    fun setKeyboardVibrate(vibrate: Boolean)

    fun displaySymbols(display: Boolean)

    /**
     * @param method 0: the launcher's own keyboard, otherwise the system's input method
     */
    fun setInputMethod(method: Int)
}
