// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.github.CymChad) SimpleClickListener: the members this app uses.
package com.chad.library.adapter.base.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

/**
 * A RecyclerView touch listener that turns taps and long presses on a row of a BaseQuickAdapter
 * into item clicks, or into child clicks when they hit a view registered with
 * BaseViewHolder.addOnClickListener. It never takes the touches away from the list.
 */
public abstract class SimpleClickListener implements RecyclerView.OnItemTouchListener {

    private RecyclerView recyclerView;
    private GestureDetector gestureDetector;

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (recyclerView == null) {
            recyclerView = rv;
            gestureDetector = new GestureDetector(rv.getContext(), new ItemTouchGesture());
        }
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public abstract void onItemClick(BaseQuickAdapter adapter, View view, int position);

    public abstract void onItemLongClick(BaseQuickAdapter adapter, View view, int position);

    /**
     * A long press, with the event that completed it; by default the same as the three-argument
     * form.
     */
    public void onItemLongClick(BaseQuickAdapter adapter, View view, int position, MotionEvent ev) {
        onItemLongClick(adapter, view, position);
    }

    public abstract void onItemChildClick(BaseQuickAdapter adapter, View view, int position);

    public abstract void onItemChildLongClick(BaseQuickAdapter adapter, View view, int position);

    private class ItemTouchGesture extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            View row = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (row == null) {
                return false;
            }
            BaseViewHolder holder = (BaseViewHolder) recyclerView.getChildViewHolder(row);
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return false;
            }
            BaseQuickAdapter adapter = (BaseQuickAdapter) recyclerView.getAdapter();
            for (Integer id : holder.getChildClickViewIds()) {
                View child = row.findViewById(id);
                if (child != null && child.isShown() && inView(child, e)) {
                    onItemChildClick(adapter, child, position);
                    return true;
                }
            }
            onItemClick(adapter, row, position);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            View row = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (row == null) {
                return;
            }
            BaseViewHolder holder = (BaseViewHolder) recyclerView.getChildViewHolder(row);
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            BaseQuickAdapter adapter = (BaseQuickAdapter) recyclerView.getAdapter();
            // A long press on a child registered with addOnClickListener gives
            // onItemChildLongClick here. The library looks up a separate set of ids registered
            // through addOnLongClickListener, so there a child registered only for clicks gives an
            // item long click.
            for (Integer id : holder.getChildClickViewIds()) {
                View child = row.findViewById(id);
                if (child != null && child.isShown() && inView(child, e)) {
                    onItemChildLongClick(adapter, child, position);
                    return;
                }
            }
            onItemLongClick(adapter, row, position, e);
        }

        private boolean inView(View child, MotionEvent e) {
            int[] location = new int[2];
            child.getLocationOnScreen(location);
            float x = e.getRawX();
            float y = e.getRawY();
            return x >= location[0] && x < location[0] + child.getWidth()
                    && y >= location[1] && y < location[1] + child.getHeight();
        }
    }
}
