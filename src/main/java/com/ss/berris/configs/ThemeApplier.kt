/*
 * Saves the chosen theme id, then posts a RestartEvent on EventBus; the subscriber that performs
 * the restart receives the action, the id string and the method.
 */
package com.ss.berris.configs

import android.content.Context
import indi.shinado.piping.config.InternalConfigs
import indi.shinado.piping.config.RestartEvent
import indi.shinado.piping.config.Theme
import org.greenrobot.eventbus.EventBus

/**
 * Applies a theme: records it, then restarts Home so the launcher draws it.
 */
object ThemeApplier {

    /** Applies [theme] got through [method] ("free", "premium", ...); Home reports it after the restart. */
    fun applyTheme(context: Context, theme: Theme, method: String) {
        InternalConfigs(context).applyTheme(theme.id)
        // The theme id travels as the preview string, so id 12 is sent as "12".
        EventBus.getDefault().post(RestartEvent(RestartEvent.ACTION_APPLY_THEME, theme.id.toString(), method))
    }

    /** Restarts Home with [theme], already recorded by InternalConfigs.applyTheme. */
    fun applyDefaultTheme(context: Context, theme: Theme) {
        EventBus.getDefault().post(RestartEvent(RestartEvent.NONE))
    }
}
