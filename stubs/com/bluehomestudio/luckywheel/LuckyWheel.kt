// Stand-in for bluehomestudio LuckyWheel (library not served): draws the items as coloured slices;
// rotateWheelTo(n) turns slice n (0-based, in the order of addWheelItems) under the pointer at the
// top and reports reaching it on the next main-looper turn (no spin animation).
package com.bluehomestudio.luckywheel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

class LuckyWheel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val items = ArrayList<WheelItem>()
    private var listener: OnLuckyWheelReachTheTarget? = null
    private var startAngle = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    /** The slice last sent under the pointer, -1 before any rotation. */
    var target = -1
        private set

    fun addWheelItems(wheelItems: List<WheelItem>) {
        items.addAll(wheelItems)
        invalidate()
    }

    fun setLuckyWheelReachTheTarget(listener: OnLuckyWheelReachTheTarget) {
        this.listener = listener
    }

    fun rotateWheelTo(number: Int) {
        target = number
        if (items.isNotEmpty()) {
            val sweep = 360f / items.size
            // 270 degrees is the top of the circle, where the pointer sits.
            startAngle = 270f - sweep * number - sweep / 2
        }
        invalidate()
        Handler(Looper.getMainLooper()).post { listener?.onReachTarget() }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (items.isEmpty()) return
        val size = minOf(width, height).toFloat()
        rect.set(0f, 0f, size, size)
        val sweep = 360f / items.size
        items.forEachIndexed { i, item ->
            paint.color = item.color
            canvas.drawArc(rect, startAngle + i * sweep, sweep, true, paint)
        }
    }
}
