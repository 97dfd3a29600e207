/*
 * Reports theme events to Analytics with a Theme_ prefix, so free_x_show becomes
 * Theme_free_x_show.
 */
package billing

import android.content.Context
import com.ss.berris.analytics.Analytics

object ThemeAnalytics {

    fun report(context: Context, event: String) {
        Analytics.report(context, "Theme_$event")
    }
}
