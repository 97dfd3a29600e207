// Stand-in for QuadFlask colorpicker's ColorPickerView (com.flask.colorpicker, not served here):
// a strip of hues; lifting a touch reports the hue under the finger to the listeners.
package com.flask.colorpicker

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * On finger lift, reports the colour stop nearest the lift point: half the width gives round(0.5 ×
 * 6) = index 3. The library picks from a continuous colour wheel instead.
 */
fun interface OnColorChangedListener {
    fun onColorChanged(selectedColor: Int)
}

class ColorPickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val colors = intArrayOf(
        0xFFFF0000.toInt(), 0xFFFFFF00.toInt(), 0xFF00FF00.toInt(),
        0xFF00FFFF.toInt(), 0xFF0000FF.toInt(), 0xFFFF00FF.toInt(), 0xFFFFFFFF.toInt()
    )
    private val listeners = ArrayList<OnColorChangedListener>()

    init {
        background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors)
    }

    fun addOnColorChangedListener(listener: OnColorChangedListener) {
        listeners.add(listener)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && width > 0) {
            val x = event.x.coerceIn(0f, width.toFloat())
            val color = colors[Math.round(x / width * (colors.size - 1))]
            listeners.forEach { it.onColorChanged(color) }
            performClick()
        }
        return true
    }
}
