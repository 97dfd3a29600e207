/*
 * Adds role-based text colours to ITexture, with the role chosen by the ColorType values.
 */
package com.ss.aris.open.console.functionality

import com.ss.berris.ITexture

/**
 * Text colours per role. BASE goes through [ITexture.setTextColor].
 */
interface ITextureAris : ITexture {
    enum class ColorType { BASE, THEME, PIPE }

    fun setTextColor(type: ColorType, color: Int)
}
