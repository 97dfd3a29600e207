/*
 * Offers a fixed set of console colour styles in a list dialog and applies the chosen one. Each
 * style is three colours in BASE, THEME, PIPE order. Picking one stores each colour and posts a
 * TextColorEvent for it, the same path the colour rows in ConfigRows take.
 */
package com.ss.berris.home

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import aris.hacker.launcher.madrid.R
import com.ss.aris.ConsoleColors
import com.ss.aris.open.console.functionality.ITextureAris
import com.ss.arison.events.TextColorEvent
import indi.shinado.piping.config.InternalConfigs
import org.greenrobot.eventbus.EventBus

/**
 * Lists the console styles; picking one saves and applies its text, theme and result colours.
 */
class ConsoleSelector(private val activity: Activity) {

    /**
     * The first style is the ConsoleColors defaults; the order must match the entries of
     * config_console_styles, since the picked position indexes this list.
     */
    private val styles = ConsoleColors().let {
        listOf(
                intArrayOf(it.baseColor, it.themeColor, it.pipeColor),
                intArrayOf(0xFF33FF33.toInt(), 0xFF00C800.toInt(), 0xFF8EFF71.toInt()),
                intArrayOf(0xFFFFB000.toInt(), 0xFFFFD780.toInt(), 0xFFFFCC00.toInt()),
                intArrayOf(0xFF04FCF2.toInt(), 0xFF35B8F0.toInt(), 0xFFC6FFFF.toInt()))
    }

    fun display() {
        AlertDialog.Builder(activity)
                .setTitle(R.string.config_select_console)
                .setItems(R.array.config_console_styles) { _, which -> apply(styles[which]) }
                .show()
    }

    private fun apply(colors: IntArray) {
        val configs = InternalConfigs(activity)
        val types = arrayOf(ITextureAris.ColorType.BASE, ITextureAris.ColorType.THEME, ITextureAris.ColorType.PIPE)
        types.forEachIndexed { i, type ->
            configs.setTextColor(type, colors[i])
            EventBus.getDefault().post(TextColorEvent(type, colors[i]))
        }
    }
}
