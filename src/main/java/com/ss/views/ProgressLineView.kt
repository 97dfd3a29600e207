/*
 * Draws a white bar from the left edge whose width follows progress; both setters redraw through
 * invalidate.
 */
package com.ss.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A horizontal line filled to progress percent (0-100).
 */
class ProgressLineView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    /**
     * Changed only through setUpProgress or animateProgress; values outside 0 to 100 are not
     * clamped.
     */
    var progress = 0
        private set
    private val paint = Paint().apply { color = Color.WHITE }

    fun setUpProgress(progress: Int) {
        this.progress = progress
        invalidate()
    }

    fun animateProgress(progress: Int, onEnd: () -> Unit) {
        // Animates from the current value to the target over 500 ms, redrawing each frame through
        // setUpProgress.
        ValueAnimator.ofInt(this.progress, progress).apply {
            duration = 500
            addUpdateListener { setUpProgress(it.animatedValue as Int) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    onEnd()
                }
            })
        }.start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Width 400 at progress 25 fills 100 px; dividing by 100f keeps the fraction.
        canvas.drawRect(0f, 0f, width * progress / 100f, height.toFloat(), paint)
    }
}
