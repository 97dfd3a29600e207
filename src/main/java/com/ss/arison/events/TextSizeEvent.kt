package com.ss.arison.events

/**
 * Holds one text size as an int.
 */
class TextSizeEvent(val size: Int)
