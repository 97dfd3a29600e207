/*
 * A keyboard capability kept separate from IKeyboard: the button colour.
 */
package com.ss.berris

interface IKeyboardV24 {
    fun setKeyboardButtonColor(color: Int)
}
