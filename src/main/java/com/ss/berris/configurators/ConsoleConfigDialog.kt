/*
 * Console configurator dialog: only the base and theme text colour rows, unlocked, so each tap
 * cycles the colour and applies it through ConfigRows.
 */
package com.ss.berris.configurators

import android.app.Activity
import aris.hacker.launcher.madrid.R
import com.ss.aris.open.console.functionality.ITextureAris
import com.ss.berris.configs.ConfigItem
import com.ss.common.WrapImageLoader

class ConsoleConfigDialog(activity: Activity, tutorial: Boolean, imageLoader: WrapImageLoader)
    : BaseConfigDialog(activity, tutorial, imageLoader) {

    override val title = R.string.title_config_console

    override fun items(rows: ConfigRows): List<ConfigItem> = listOf(
            rows.textColor(ITextureAris.ColorType.BASE, R.string.config_base_color),
            rows.textColor(ITextureAris.ColorType.THEME, R.string.config_theme_color))
}
