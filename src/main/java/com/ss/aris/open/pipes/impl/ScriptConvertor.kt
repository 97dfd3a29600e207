/*
 * Builds scripts that PRI.parse reads back; URL encoding turns slashes and spaces in the argument
 * into escapes.
 */
package com.ss.aris.open.pipes.impl

import java.net.URLEncoder

object ScriptConvertor {

    /**
     * The script that runs pipe [id] with [arg]: pipe://id=N/exe=<url-encoded arg>
     */
    fun getScript(id: Int, arg: String): String {
        return "pipe://id=$id/exe=" + URLEncoder.encode(arg, "UTF-8")
    }
}
