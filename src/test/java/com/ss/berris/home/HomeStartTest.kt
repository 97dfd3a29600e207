/*
 * Builds Home through Robolectric's full create, start and resume sequence. It checks that the
 * tutorial launcher plugin is in place with a shown, non-empty console, a sliding panel and an app
 * drawer, and then writes the visible view tree to standard output.
 */
package com.ss.berris.home

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import aris.hacker.launcher.madrid.R
import com.ss.arison.a3is.A3isTutorialLauncher
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts Home as the system does and prints what its screen shows (the README's start command). */
@RunWith(RobolectricTestRunner::class)
class HomeStartTest {

    @Test
    fun homeStartsWithTheLauncherOnScreen() {
        val home = Robolectric.buildActivity(Home::class.java).setup().get()

        assertTrue(home.plugin is A3isTutorialLauncher)
        val console = home.findViewById<TextView>(R.id.console)
        // isShown is true only when the console and every one of its ancestors are visible and
        // attached to a window.
        assertTrue(console.isShown && console.text.isNotEmpty())
        assertNotNull(home.findViewById<View>(R.id.slidingUpPanel))
        assertNotNull(home.findViewById<View>(R.id.app_drawer))
        print(home.window.decorView, "")
    }

    /**
     * Walks the tree depth-first and skips a view that is not VISIBLE along with its whole
     * subtree. A view is printed only if it has a resource id or is a TextView, even one with
     * empty text, and each level adds two spaces of indent.
     */
    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else ""
        val text = if (view is TextView) " \"" + view.text + "\"" else ""
        if (id.isNotEmpty() || text.isNotEmpty()) println(indent + view.javaClass.simpleName + " " + id + text)
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
