// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.github.CymChad) OnItemDragListener: the members this app uses.
package com.chad.library.adapter.base.listener;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag events of a BaseItemDraggableAdapter.
 */
public interface OnItemDragListener {
    void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos);

    void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to);

    /**
     * The dragged row moved by dX, dY (isActive while the finger is down).
     */
    void onItemDragging(RecyclerView.ViewHolder viewHolder, float dX, float dY, boolean isActive);

    void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos);
}
