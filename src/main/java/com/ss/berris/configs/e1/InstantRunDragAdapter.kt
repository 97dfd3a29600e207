/*
 * Binds each chosen entry's row: title, type, a more button tied to a per-host configs key, and a
 * delete button that returns the entry to the available list.
 */
package com.ss.berris.configs.e1

import android.net.Uri
import aris.hacker.launcher.madrid.R
import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ss.aris.open.pipes.pri.PRI

class InstantRunDragAdapter(data: List<InstantRunItem>, private val fragment: InstantRunBaseFragment)
        : BaseItemDraggableAdapter<InstantRunItem, BaseViewHolder>(R.layout.item_config_instant_run, data) {
    override fun convert(helper: BaseViewHolder, item: InstantRunItem) {
        helper.setText(R.id.title, item.title)
        helper.setText(R.id.type, item.type)
        val instantRunEntry = PRI.parse(item.entity.executable)
        val url = instantRunEntry?.executable
        val key = "asDefault\$${if (instantRunEntry != null) Uri.parse(url).host else ""}"
        // The more button shows only while configs holds a value under that key; clearing it
        // through createMoreMenu hides the button again.
        helper.setVisible(R.id.btn_more, fragment.configs.getString(key, null) != null)
        helper.setOnClickListener(R.id.btn_more) {
            fragment.createMoreMenu(key, helper.itemView)
        }
        helper.setVisible(R.id.btn_delete, true)
        // Delete inserts the item at position 0 of the available list, above the other entries and
        // the add entry.
        helper.setOnClickListener(R.id.btn_delete) {
            item.unselect()
            remove(item)
            fragment.availableAdapter!!.addData(0, item)
        }
    }

}
