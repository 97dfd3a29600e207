/*
 * Holds four corner colors for one preset entry and exposes them again under role names; itemType
 * picks the adapter layout.
 */
package com.ss.berris.configs

import com.chad.library.adapter.base.entity.MultiItemEntity

class ColorItem(val topLeft: Int,
                val topRight: Int,
                val bottomLeft: Int,
                val bottomRight: Int,
                override val itemType: Int = 0) : MultiItemEntity {
    val baseColor: Int get() = topLeft
    val themeColor: Int get() = topRight
    val pipeColor: Int get() = bottomLeft
    val keyboardColor: Int get() = bottomRight
}
