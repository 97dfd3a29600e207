/*
 * Text appearance configurator dialog with one row, the console text size, edited through a number
 * input and applied once a positive number is entered.
 */
package com.ss.berris.configurators

import android.app.Activity
import aris.hacker.launcher.madrid.R
import com.ss.berris.configs.ConfigItem
import com.ss.common.WrapImageLoader

class TextConfigDialog(activity: Activity, tutorial: Boolean, imageLoader: WrapImageLoader)
    : BaseConfigDialog(activity, tutorial, imageLoader) {

    override val title = R.string.title_config_text_appearance

    override fun items(rows: ConfigRows): List<ConfigItem> = listOf(rows.textSize())
}
