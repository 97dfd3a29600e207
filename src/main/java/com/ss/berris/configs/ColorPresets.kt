/*
 * Builds the fixed list of color presets as ColorItem values, where each entry puts one color in
 * all four corner slots.
 */
package com.ss.berris.configs

import android.graphics.Color

object ColorPresets {

    /**
     * A new list with freshly parsed colors is built on each call, and entries keep the order
     * written here.
     */
    fun colorItems(): List<ColorItem> {
        // Color.parseColor takes both the eight-digit form with alpha and the six-digit form,
        // which it treats as fully opaque.
        val paleCyan = Color.parseColor("#FFC6FFFF")
        val aqua = Color.parseColor("#04FCF2")
        val skyBlue = Color.parseColor("#35B8F0")
        val lightGreen = Color.parseColor("#8EFF71")
        val paleGreen = Color.parseColor("#D5FFC6")
        // The last entry uses item type 1 instead of the default 0, so a multi-type adapter can
        // give it its own layout; its colors are all transparent.
        return listOf(
                ColorItem(0xFFFFF3C6.toInt(), 0xFFFFF3C6.toInt(), 0xFFFFF3C6.toInt(), 0xFFFFF3C6.toInt()),
                ColorItem(paleCyan, paleCyan, paleCyan, paleCyan),
                ColorItem(Color.GREEN, Color.GREEN, Color.GREEN, Color.GREEN),
                ColorItem(0xDDB0FF1C.toInt(), 0xDDB0FF1C.toInt(), 0xDDB0FF1C.toInt(), 0xDDB0FF1C.toInt()),
                ColorItem(Color.RED, Color.RED, Color.RED, Color.RED),
                ColorItem(skyBlue, skyBlue, skyBlue, skyBlue),
                ColorItem(Color.YELLOW, Color.YELLOW, Color.YELLOW, Color.YELLOW),
                ColorItem(aqua, aqua, aqua, aqua),
                ColorItem(paleGreen, paleGreen, paleGreen, paleGreen),
                ColorItem(lightGreen, lightGreen, lightGreen, lightGreen),
                ColorItem(Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, 1)
        )
    }

}
