/*
 * LinearLayout that animates child additions and removals through a LayoutTransition. It carries
 * an optional ViewPager, a back-press listener and a fullscreen flag for its users to set.
 */
package com.ss.berris.store

import android.animation.LayoutTransition
import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager

class ViewPagerTitle(context: Context, attr: AttributeSet) : LinearLayout(context, attr) {

    var viewPager: ViewPager? = null
    var onBackPressListener: OnBackPressListener? = null
    var fullscreen = false

    fun setLightTheme(light: Boolean) {
    }

    interface OnBackPressListener

    init {
        setLayoutTransition(LayoutTransition())
    }
}
