package com.shinado.piping.keyboard

/**
 * One keyboard preset: its preview picture and the settings applied when it is chosen.
 */
class KeyboardConfig(
    val previewRes: Int,
    val textColor: Int,
    val background: Int,
    val buttonColor: Int,
    val style: Int,
    val displaySymbols: Boolean,
    val layout: Int
)
