/*
 * Turns HTML-marked strings into styled text with HtmlCompat's legacy mode, one stateless call per
 * string.
 */
package com.ss.arison.views

import androidx.core.text.HtmlCompat

/**
 * Turns the HTML markup in a string (<b>, <i>, <font>...) into styled text.
 */
object TextFormatter {
    fun format(text: String): CharSequence = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
}
