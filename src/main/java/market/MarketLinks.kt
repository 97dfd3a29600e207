/*
 * Builds the store details URL for a package; context is not used.
 */
package market

import android.content.Context

object MarketLinks {

    /** The store page of [pkg]. */
    fun getUrl(context: Context, pkg: String): String {
        return "https://play.google.com/store/apps/details?id=$pkg"
    }
}
