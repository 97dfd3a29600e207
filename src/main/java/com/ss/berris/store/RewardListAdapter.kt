/*
 * Binds one ImageView per reward, lit or dimmed by its position against rewarded.
 */
package com.ss.berris.store

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import aris.hacker.launcher.madrid.R

/**
 * The strip of rewards in a free-premium row. rewarded is the number of points beyond the previous
 * row's cost; as in GoPremiumFreeActivity.refreshUnlocks, point k unlocks the pair of rewards at
 * 2k and 2k + 1, and those are shown unlocked (full alpha), the others dimmed.
 */
class RewardListAdapter(
    private val rewarded: Int,
    private val items: ArrayList<GoPremiumFreeActivity.Reward>
) : RecyclerView.Adapter<RewardListAdapter.Holder>() {

    class Holder(val icon: ImageView) : RecyclerView.ViewHolder(icon)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_free_premium_reward, parent, false)
        /**
         * The inflated layout's root must be an ImageView, or the cast throws.
         */
        return Holder(view as ImageView)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.icon.setImageResource(items[position].iconRes)
        // With rewarded 2, positions 0 and 1 fall in pair 0 and stay dimmed; positions 2 to 5 fall
        // in pairs 1 and 2 and are lit; position 6 onward is dimmed. With rewarded 0 or less the
        // range is empty, so all are dimmed.
        holder.icon.alpha = if (position / 2 in 1..rewarded) 1f else 0.3f
    }

    override fun getItemCount(): Int = items.size
}
