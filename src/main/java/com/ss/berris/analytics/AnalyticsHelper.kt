/*
 * Creating one reports "open_" plus the activity's class name, such as "open_ConfigActivity".
 */
package com.ss.berris.analytics

import android.app.Activity

/**
 * Per-activity analytics session: reports that the activity was opened.
 */
class AnalyticsHelper(activity: Activity) {
    init {
        Analytics.report(activity, "open_" + activity.javaClass.simpleName)
    }
}
