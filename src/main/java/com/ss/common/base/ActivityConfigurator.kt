/*
 * Only forwards to ActivityHelper.setup, so changes belong there.
 */
package com.ss.common.base

import android.app.Activity

/**
 * Common setup of an activity; the same as ActivityHelper.setup.
 */
object ActivityConfigurator {
    @JvmStatic
    fun configure(activity: Activity) {
        ActivityHelper.setup(activity)
    }
}
