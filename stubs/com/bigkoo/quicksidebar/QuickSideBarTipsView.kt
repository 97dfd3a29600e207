// Stand-in for QuickSideBar (com.bigkoo:quicksidebar), which is not served: the bubble showing the
// touched letter beside the side bar. Only the members the app uses.
package com.bigkoo.quicksidebar

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class QuickSideBarTipsView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    init {
        gravity = Gravity.CENTER
    }

    /**
     * Shows the letter centred at y (pixels from the side bar's top).
     */
    fun setText(text: String, position: Int, y: Float) {
        setText(text)
        translationY = y - height / 2f
    }
}
