/*
 * Colour configurator dialog: the three console text colour rows, then the three keyboard colour
 * rows, all unlocked; the one-argument display shows it and ignores the result.
 */
package com.ss.berris.configurators

import android.app.Activity
import aris.hacker.launcher.madrid.R
import com.ss.berris.configs.ConfigItem
import com.ss.common.WrapImageLoader

class ColorConfigDialog(activity: Activity, tutorial: Boolean, imageLoader: WrapImageLoader)
    : BaseConfigDialog(activity, tutorial, imageLoader) {

    override val title = R.string.color_templates

    override fun items(rows: ConfigRows): List<ConfigItem> = rows.consoleColors() + rows.keyboardColors()

    fun display(immediately: Boolean) {
        display(immediately) { _, _, _ -> }
    }
}
