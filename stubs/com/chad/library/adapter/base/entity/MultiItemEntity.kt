// Stand-in for BaseRecyclerViewAdapterHelper (com.github.CymChad) MultiItemEntity: the members this app uses.
package com.chad.library.adapter.base.entity

/**
 * An item of a BaseMultiItemQuickAdapter; itemType picks the row layout.
 */
interface MultiItemEntity {
    val itemType: Int
}
