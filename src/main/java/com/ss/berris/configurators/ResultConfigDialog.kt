/*
 * Result view configurator dialog holding one row: the pipe text colour, cycling through the
 * palette on each tap and applied at once.
 */
package com.ss.berris.configurators

import android.app.Activity
import aris.hacker.launcher.madrid.R
import com.ss.aris.open.console.functionality.ITextureAris
import com.ss.berris.configs.ConfigItem
import com.ss.common.WrapImageLoader

class ResultConfigDialog(activity: Activity, tutorial: Boolean, imageLoader: WrapImageLoader)
    : BaseConfigDialog(activity, tutorial, imageLoader) {

    override val title = R.string.title_config_result_view_style

    override fun items(rows: ConfigRows): List<ConfigItem> = listOf(rows.textColor(ITextureAris.ColorType.PIPE, R.string.config_pipe_color))
}
