// Stand-in for the minified tutorial overlay library (g.n.a = Spotlight; g.n.a.h_2 = the overlay),
// which is not served. An overlay over the activity's window shows each target's title and
// description below the target; a tap shows the next target and then closes it. Only the members
// the app calls.
package g.n.a

import android.animation.TimeInterpolator
import android.app.Activity
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import g.n.a.k.b

class h_2 private constructor(private val activity: Activity) {
    private var overlayColor = 0
    private var duration = 0L
    private var interpolator: TimeInterpolator? = null
    private var targets: List<b> = ArrayList()
    private var closedOnTouchedOutside = false

    // overlay colour resource
    fun q(colorRes: Int): h_2 {
        overlayColor = ContextCompat.getColor(activity, colorRes)
        return this
    }

    // fade-in duration, ms
    fun o(duration: Long): h_2 {
        this.duration = duration
        return this
    }

    fun m(interpolator: TimeInterpolator): h_2 {
        this.interpolator = interpolator
        return this
    }

    fun r(vararg targets: b): h_2 {
        this.targets = targets.toList()
        return this
    }

    // a tap anywhere moves on
    fun n(closed: Boolean): h_2 {
        closedOnTouchedOutside = closed
        return this
    }

    // start
    fun t() {
        val root = activity.window.decorView as ViewGroup
        val overlay = FrameLayout(activity)
        overlay.setBackgroundColor(overlayColor)
        overlay.alpha = 0f
        val text = TextView(activity)
        overlay.addView(text, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        var index = 0
        showTarget(text, targets[index])
        overlay.setOnClickListener {
            if (closedOnTouchedOutside) {
                index++
                if (index < targets.size) {
                    showTarget(text, targets[index])
                } else {
                    root.removeView(overlay)
                }
            }
        }
        overlay.animate().alpha(1f).setDuration(duration).setInterpolator(interpolator).start()
    }

    private fun showTarget(text: TextView, target: b) {
        text.text = TextUtils.concat(target.title ?: "", "\n", target.description ?: "")
        val location = IntArray(2)
        target.point?.getLocationInWindow(location)
        text.translationY = location[1] + (target.point?.height ?: 0) + (target.shape?.radius ?: 0f)
    }

    companion object {
        // with
        fun w(activity: Activity): h_2 {
            return h_2(activity)
        }
    }
}
