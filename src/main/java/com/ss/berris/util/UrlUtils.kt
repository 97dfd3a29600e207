/*
 * Two URL helpers built on the platform's URL checks and Uri parsing.
 */
package com.ss.berris.util

import android.net.Uri
import android.util.Patterns
import android.webkit.URLUtil

object UrlUtils {

    /**
     * An http or https address of a website.
     */
    fun isValidUrl(url: String): Boolean {
        return URLUtil.isNetworkUrl(url) && Patterns.WEB_URL.matcher(url).matches()
    }

    /**
     * The site's name from its host: "https://www.bing.com/search?q=" gives "Bing".
     */
    fun extractName(url: String): String {
        val host = Uri.parse(url).host!!.removePrefix("www.")
        return host.substringBeforeLast('.').substringAfterLast('.').replaceFirstChar { it.uppercase() }
    }
}
