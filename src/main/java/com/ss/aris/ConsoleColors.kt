/*
 * Opaque ARGB defaults for the base, theme and pipe text colours.
 */
package com.ss.aris

/**
 * The console's text colours before the user picks any.
 */
class ConsoleColors {
    val baseColor = 0xFFFFFFFF.toInt()
    val themeColor = 0xFF04FCF2.toInt()
    val pipeColor = 0xFF8EFF71.toInt()
}
