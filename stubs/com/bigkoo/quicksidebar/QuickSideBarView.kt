// Stand-in for QuickSideBar (com.bigkoo:quicksidebar), which is not served: a vertical bar of
// letters; touching it reports the letter under the finger. Only the members the app uses.
package com.bigkoo.quicksidebar

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.TextView
import com.bigkoo.quicksidebar.listener.OnQuickSideBarTouchListener

/**
 * Shows one equal-height TextView per letter and maps the touch y to a letter index. For example,
 * y 150 on a 300-pixel bar of 26 letters gives 13. onLetterChanged fires only when that index
 * changes.
 */
class QuickSideBarView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var letters: List<String> = ArrayList()
    private var listener: OnQuickSideBarTouchListener? = null
    private var current = -1

    init {
        orientation = VERTICAL
    }

    fun setLetters(letters: List<String>) {
        this.letters = letters
        removeAllViews()
        letters.forEach {
            val letter = TextView(context)
            letter.text = it
            letter.gravity = Gravity.CENTER
            addView(letter, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    fun setOnQuickSideBarTouchListener(listener: OnQuickSideBarTouchListener) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (letters.isEmpty()) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val index = (event.y / height * letters.size).toInt().coerceIn(0, letters.size - 1)
                if (event.action == MotionEvent.ACTION_DOWN) {
                    listener?.onLetterTouching(true)
                }
                if (index != current) {
                    current = index
                    listener?.onLetterChanged(letters[index], index, event.y)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                current = -1
                listener?.onLetterTouching(false)
            }
        }
        return true
    }
}
