/*
 * Converts dp to pixels with the device's display metrics, so 10 dp at density 2 gives 20 px.
 */
package indi.shinado.piping.utils

import android.content.Context
import android.util.TypedValue

object DisplayUtil {
    @JvmStatic
    fun dip2px(context: Context, dp: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
    }
}
