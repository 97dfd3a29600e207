package com.ss.berris.configs.e1

import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback

/**
 * Lets the selected list be reordered by dragging a row's handle.
 */
class InstantRunDragCallback(adapter: InstantRunDragAdapter) : ItemDragAndSwipeCallback(adapter)
