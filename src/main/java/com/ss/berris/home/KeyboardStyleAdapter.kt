/*
 * RecyclerView adapter for keyboard presets: each item is a plain ImageView filling the cell
 * width, with its height following the picture's aspect ratio, showing the preset's previewRes.
 * getItem lets the touch listener map a tapped position back to its KeyboardConfig.
 */
package com.ss.berris.home

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.shinado.piping.keyboard.KeyboardConfig

/**
 * The keyboard presets as a grid of their preview pictures.
 */
class KeyboardStyleAdapter(private val keyboards: MutableList<KeyboardConfig>) :
    RecyclerView.Adapter<KeyboardStyleAdapter.Holder>() {

    class Holder(val image: ImageView) : RecyclerView.ViewHolder(image)

    fun getItem(position: Int): KeyboardConfig = keyboards[position]

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val image = ImageView(parent.context)
        image.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        image.adjustViewBounds = true
        return Holder(image)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.image.setImageResource(keyboards[position].previewRes)
    }

    override fun getItemCount(): Int = keyboards.size
}
