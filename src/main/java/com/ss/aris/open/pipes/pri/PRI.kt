/*
 * Parses and holds a pipe resource identifier made of a numeric pipe id and an optional decoded
 * executable.
 */
package com.ss.aris.open.pipes.pri

import java.net.URLDecoder

/**
 * A pipe resource identifier: "pipe://id=<pipe id>/exe=<url-encoded executable>".
 */
class PRI(val id: Int, val executable: String?) {

    companion object {
        private const val SCHEME = "pipe://"

        /**
         * Returns null when the text is not a pipe resource identifier.
         */
        @JvmStatic
        fun parse(pri: String): PRI? {
            if (!pri.startsWith(SCHEME)) return null
            val parts = pri.substring(SCHEME.length).split("/", limit = 2)
            if (!parts[0].startsWith("id=")) return null
            val id = parts[0].removePrefix("id=").toIntOrNull() ?: return null
            // A missing second part, or one without the exe= prefix, gives a null executable
            // rather than null for the whole parse.
            val executable = if (parts.size > 1 && parts[1].startsWith("exe="))
                URLDecoder.decode(parts[1].removePrefix("exe="), "utf-8") else null
            return PRI(id, executable)
        }
    }
}
