/*
 * Reports premium funnel steps to AdTracker under the Premium category, joining the source and the
 * step with an underscore.
 */
package billing

import android.app.Activity
import com.ss.berris.analytics.AdTracker

/**
 * Logs the steps of the premium funnel, e.g. "unlockWidget_display", "unlockWidget_startVIP".
 */
object PremiumLogger {

    fun log(activity: Activity, from: String, event: String) {
        AdTracker.logEvent(activity, "Premium", "${from}_$event")
    }
}
