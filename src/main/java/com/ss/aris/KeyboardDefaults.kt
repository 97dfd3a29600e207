/*
 * Default keyboard values; buttonColor is partly transparent, while backgroundColor 0 is fully
 * transparent.
 */
package com.ss.aris

/**
 * The keyboard settings before the user picks any.
 */
class KeyboardDefaults {
    val style = 0
    val buttonColor = 0xCC1C55FF.toInt()
    val textColor = 0xFFFFFFFF.toInt()
    val backgroundColor = 0
}
