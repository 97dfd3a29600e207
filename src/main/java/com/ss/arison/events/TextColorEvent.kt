package com.ss.arison.events

import com.ss.aris.open.console.functionality.ITextureAris

/**
 * Holds a colour role and a colour, the same arguments ITextureAris.setTextColor takes.
 */
class TextColorEvent(val type: ITextureAris.ColorType, val color: Int)
