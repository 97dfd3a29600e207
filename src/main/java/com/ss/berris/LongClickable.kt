/*
 * Implemented by launchers that offer a long-press target, which may be null.
 */
package com.ss.berris

import android.view.View

interface LongClickable {
    /**
     * The view whose long press opens the settings.
     */
    val longClickableView: View?
}
