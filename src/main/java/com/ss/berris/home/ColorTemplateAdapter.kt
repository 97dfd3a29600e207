/*
 * BaseQuickAdapter listing colour templates, each drawn as a swatch whose background is the
 * template's base colour; the list is copied into a mutable one the adapter owns.
 */
package com.ss.berris.home

import aris.hacker.launcher.madrid.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ss.berris.configs.ColorItem

/**
 * The colour templates as a row of swatches.
 */
class ColorTemplateAdapter(colors: List<ColorItem>) :
    BaseQuickAdapter<ColorItem, BaseViewHolder>(R.layout.item_color_template, colors.toMutableList()) {

    override fun convert(helper: BaseViewHolder, item: ColorItem) {
        helper.itemView.setBackgroundColor(item.baseColor)
    }
}
