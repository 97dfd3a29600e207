package com.ss.berris.configs

import android.graphics.Color

object ColorPresets {

    /**
     * Each preset paints all four corners the same color, so these presets render as flat fills
     * rather than gradients.
     */
    fun colorItems(): List<ColorItem> {
        // Color.parseColor reads the eight-digit form as alpha first; the six-digit strings below
        // are parsed as fully opaque.
        val paleCyan = Color.parseColor("#FFC6FFFF")
        val aqua = Color.parseColor("#04FCF2")
        val skyBlue = Color.parseColor("#35B8F0")
        val lightGreen = Color.parseColor("#8EFF71")
        val paleGreen = Color.parseColor("#D5FFC6")
        // The last entry uses item type 1 instead of the default 0, so a multi-type adapter can
        // give it its own layout; its colors are all 0.
        return listOf(
                ColorItem(-0xc3a, -0xc3a, -0xc3a, -0xc3a),
                ColorItem(paleCyan, paleCyan, paleCyan, paleCyan),
                ColorItem(-0xff0100, -0xff0100, -0xff0100, -0xff0100),
                ColorItem(-0x224f00e4, -0x224f00e4, -0x224f00e4, -0x224f00e4),
                ColorItem(-0x10000, -0x10000, -0x10000, -0x10000),
                ColorItem(skyBlue, skyBlue, skyBlue, skyBlue),
                ColorItem(-0x100, -0x100, -0x100, -0x100),
                ColorItem(aqua, aqua, aqua, aqua),
                ColorItem(paleGreen, paleGreen, paleGreen, paleGreen),
                ColorItem(lightGreen, lightGreen, lightGreen, lightGreen),
                ColorItem(0, 0, 0, 0, 1)
        )
    }

}
