/*
 * Wraps one entry together with its provider. Running the entry and reading its icon are passed to
 * that BasePipe on every access, so icons are never cached here.
 */
package com.ss.aris.open.pipes.entity

import android.graphics.drawable.Drawable

/**
 * One entry of a [BasePipe], e.g. an installed app: executable is the app's package name.
 * Two pipes are equal when their executables are.
 */
class Pipe(val displayName: String, val executable: String, val basePipe: BasePipe) {

    val searchableName: String = displayName

    val defaultIconDrawable: Drawable
        get() = basePipe.getIcon(this)

    val iconDrawable: Drawable
        get() = defaultIconDrawable

    fun startExecution() {
        basePipe.startExecution(this)
    }

    /**
     * Only executable is compared, so entries from different providers, or with different display
     * names, are equal when their executables match.
     */
    override fun equals(other: Any?): Boolean {
        return other is Pipe && other.executable == executable
    }

    override fun hashCode(): Int {
        return executable.hashCode()
    }
}
