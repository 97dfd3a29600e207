// Stand-in for QuickSideBar (com.bigkoo:quicksidebar), which is not served: the listener of
// QuickSideBarView, with the members the app uses.
package com.bigkoo.quicksidebar.listener

interface OnQuickSideBarTouchListener {
    /**
     * @param y the touch position in the side bar, in pixels
     */
    fun onLetterChanged(letter: String, position: Int, y: Float)

    fun onLetterTouching(touching: Boolean)
}
