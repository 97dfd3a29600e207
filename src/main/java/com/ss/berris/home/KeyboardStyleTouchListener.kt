/*
 * Turns single taps on the keyboard preset list into a choice: the gesture detector flags a tap,
 * the tapped child's adapter position picks the preset, Home saves it and the dialog is dismissed.
 * Touches that are not taps, or land outside any item, pass through to the list untouched.
 */
package com.ss.berris.home

import android.app.Dialog
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/**
 * A tap on a keyboard preset saves it through Home (the launcher then refreshes its keyboard)
 * and closes the dialog.
 */
class KeyboardStyleTouchListener(
    private val adapter: KeyboardStyleAdapter,
    private val home: Home,
    private val dialog: Dialog
) : RecyclerView.OnItemTouchListener {

    private val detector = GestureDetector(home, object : GestureDetector.SimpleOnGestureListener() {
        // Only a completed single tap returns true, so scrolls and long presses never select.
        override fun onSingleTapUp(e: MotionEvent): Boolean = true
    })

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        if (detector.onTouchEvent(e)) {
            val child = rv.findChildViewUnder(e.x, e.y) ?: return false
            val position = rv.getChildAdapterPosition(child)
            if (position != RecyclerView.NO_POSITION) {
                home.saveKeyboardConfig(adapter.getItem(position))
                dialog.dismiss()
                return true
            }
        }
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
    }
}
