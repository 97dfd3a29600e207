/*
 * Reports tutorial events to Analytics with a "tutorial_" prefix, e.g. event "x" is sent as
 * "tutorial_x".
 */
package com.ss.berris.configurators

import android.content.Context
import com.ss.berris.analytics.Analytics

object TutorialAnalytics {

    fun report(context: Context, event: String) {
        Analytics.report(context, "tutorial_$event")
    }
}
