/*
 * Hands each funnel event name to Logger.d under the tag AnalyticsTracker.
 */
package billing

import android.content.Context
import com.ss.common.Logger

/**
 * Logs the free-unlock and earn-point funnel events.
 */
object AnalyticsTracker {
    fun log(context: Context, event: String) {
        Logger.d("AnalyticsTracker", event)
    }
}
