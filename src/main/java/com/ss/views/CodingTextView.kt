/*
 * Each call posts a Runnable to a main-thread Handler that shows one more character per run.
 * typing holds the pending step so that a new call can cancel it.
 */
package com.ss.views

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text view that types its text one character at a time.
 */
class CodingTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    private val typer = Handler(Looper.getMainLooper())
    private var typing: Runnable? = null

    /**
     * Types text at one character per speed ms, then calls onEnd. A new call replaces a typing
     * still under way (whose onEnd is then not called).
     */
    fun typeText(text: String, speed: Long, onEnd: () -> Unit) {
        typing?.let { typer.removeCallbacks(it) }
        var count = 0
        setText("")
        val step = object : Runnable {
            override fun run() {
                // "abc" at speed 30 shows "a" at 30 ms, "ab" at 60 ms and "abc" at 90 ms, then
                // calls onEnd.
                count++
                setText(text.substring(0, count))
                if (count < text.length) {
                    typer.postDelayed(this, speed)
                } else {
                    typing = null
                    onEnd()
                }
            }
        }
        // Empty text calls onEnd at once, inside this call.
        if (text.isEmpty()) {
            onEnd()
        } else {
            typing = step
            // The first character appears after one delay, not immediately.
            typer.postDelayed(step, speed)
        }
    }

    companion object {
        @JvmStatic
        fun defaultSpeed(): Long = 30L
    }
}
