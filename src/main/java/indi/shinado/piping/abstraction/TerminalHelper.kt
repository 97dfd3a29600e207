/*
 * Routes a type code to a screen and keeps no state.
 */
package indi.shinado.piping.abstraction

import android.content.Context
import android.os.Bundle
import com.ss.aris.open.pipes.entity.Pipe
import com.ss.berris.configs.ConfigActivity
import com.ss.berris.themes.ThemeStore

/**
 * Opens the screens a launcher leads to: [SETTINGS] (with the settings extras) or [THEMES].
 * The flags argument is accepted for the callers' sake and not used.
 */
object TerminalHelper {
    const val SETTINGS = 1
    const val THEMES = 2

    fun go(context: Context, type: Int, flags: Int) {
        // The short form passes no pipe and empty extras.
        go(context, null, type, Bundle(), flags)
    }

    fun go(context: Context, pipe: Pipe?, type: Int, extras: Bundle, flags: Int) {
        // Any other type opens nothing; pipe is not read.
        when (type) {
            SETTINGS -> ConfigActivity.start(context, extras)
            // Passes this app's package as pkg, which ThemeStore only logs.
            THEMES -> ThemeStore.start(context, context.packageName)
        }
    }
}
