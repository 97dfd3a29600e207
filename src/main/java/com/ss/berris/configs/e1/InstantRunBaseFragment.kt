/*
 * Builds a two-list editor for instant-run entries: a draggable list of chosen entries and a list
 * of available ones that ends with an add entry. onViewCreated creates the configs store first. It
 * then fills the available list with the default and passed-in entries that are not already saved,
 * and fills the chosen list with the saved entries. Tapping an available entry moves it to the end
 * of the chosen list, and the drag adapter's delete button moves a chosen entry back to the top of
 * the available list. Subclasses supply the saved and default entries and decide what the add
 * entry does.
 */
package com.ss.berris.configs.e1

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import aris.hacker.launcher.madrid.R
import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import androidx.recyclerview.widget.ItemTouchHelper
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnItemDragListener
import com.ss.common.base.BaseFragment
import indi.shinado.piping.config.InternalConfigs
import indi.shinado.piping.pipes.impl.action.text.InstantEntity
import java.io.UnsupportedEncodingException
import java.util.ArrayList

abstract class InstantRunBaseFragment : BaseFragment() {
    /**
     * Null until onViewCreated runs. The click handlers of each list reach the other list's
     * adapter through these fields, so they only work once both lists are set up.
     */
    var selectedAdapter: BaseItemDraggableAdapter<InstantRunItem, BaseViewHolder>? = null
        private set
    var availableAdapter: BaseQuickAdapter<InstantRunItem, BaseViewHolder>? = null
        private set
    /**
     * Created in onViewCreated before either list is built, because the drag adapter reads it
     * while binding rows; reading it earlier throws.
     */
    lateinit var configs: InternalConfigs

    abstract fun getSavedEntities(): List<InstantEntity>

    @Throws(UnsupportedEncodingException::class)
    abstract fun getDefaultEntities(): MutableList<InstantEntity>

    /**
     * Wraps each entity in an InstantRunItem, keeping the input order.
     */
    private fun wrapEntities(list: List<InstantEntity>): MutableList<InstantRunItem> {
        val items = mutableListOf<InstantRunItem>()
        list.forEach {
            items.add(InstantRunItem(it))
        }
        return items
    }

    /**
     * Opens the menu anchored on the row's btn_more view. Choosing any menu item sets key to null
     * in configs and hides the button, and returning false leaves the click unconsumed.
     */
    fun createMoreMenu(key: String, itemView: View): PopupMenu {
        val moreMenu = PopupMenu(requireContext(), itemView.findViewById(R.id.btn_more))
        moreMenu.menuInflater.inflate(R.menu.menu_instant_run_item, moreMenu.menu)
        moreMenu.setOnMenuItemClickListener {
            configs.set(key, null)
            itemView.findViewById<View>(R.id.btn_more).visibility = View.GONE
            false
        }
        moreMenu.show()
        return moreMenu
    }

    abstract fun onAddItemClick()

    private fun setupSelectedList(view: View, selected: List<InstantRunItem>) {
        val selectedContainer = view.findViewById<RecyclerView>(R.id.selected)

        selectedContainer.layoutManager = LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, false)

        // The drag adapter holds this fragment so its rows can read configs and move deleted items
        // into availableAdapter.
        val adapter = InstantRunDragAdapter(selected, this)
        selectedAdapter = adapter
        val callback = InstantRunDragCallback(adapter)
        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(selectedContainer)
        // Dragging starts only from the btn_drag handle, not from a long press on the whole row.
        adapter.enableDragItem(touchHelper, R.id.btn_drag, false)
        adapter.setOnItemDragListener(object : OnItemDragListener {
            override fun onItemDragMoving(source: RecyclerView.ViewHolder, from: Int, target: RecyclerView.ViewHolder, to: Int) {
                // The adapter has already moved the data: the dragged item is at to, the passed one at from.
                val movedTitle = selectedAdapter!!.getItem(to)!!.title
                val passedTitle = selectedAdapter!!.getItem(from)!!.title
                showMessage("from: $movedTitle to $passedTitle")
            }

            override fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder, pos: Int) {
            }

            override fun onItemDragStart(viewHolder: RecyclerView.ViewHolder, pos: Int) {
            }

            override fun onItemDragging(viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, isActive: Boolean) {
            }

        })
        selectedContainer.adapter = adapter
    }

    private fun setupAvailableList(view: View, available: List<InstantRunItem>) {
        val unselectedContainer = view.findViewById<RecyclerView>(R.id.unselected)
        unselectedContainer.layoutManager = LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, false)
        availableAdapter = InstantRunAvailableAdapter(available)

        unselectedContainer.addOnItemTouchListener(object : OnItemClickListener() {
            override fun onSimpleItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                val item = availableAdapter!!.getItem(position)
                if (item != null) {
                    // item type 0 is the "add" entry
                    if (item.itemType == 0) {
                        onAddItemClick()
                    } else {
                        // A tapped entry is appended to the end of the chosen list and removed
                        // from this list at the same position, so it appears in only one list.
                        item.select()
                        selectedAdapter!!.addData(item)
                        availableAdapter!!.remove(position)
                    }
                }
            }
        })
        unselectedContainer.adapter = availableAdapter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_config_instant_run, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configs = InternalConfigs(requireContext(), requireContext().packageName)
        val selectedList = getSavedEntities()
        val unselectedList = mutableListOf<InstantEntity>()
        // If getDefaultEntities throws, the passed-in entries are skipped too, and the available
        // list holds only the add entry.
        try {
            val defaults = getDefaultEntities()
            // removeAll uses InstantEntity equality, so a default that is already among the saved
            // entries is not offered again; passed-in entries are filtered the same way below.
            defaults.removeAll(selectedList)
            unselectedList.addAll(defaults)
            val arguments = arguments
            if (arguments != null && arguments.containsKey("instantRuns")) {
                @Suppress("UNCHECKED_CAST")
                val passedIn = arguments.getSerializable("instantRuns") as ArrayList<InstantEntity>
                passedIn.removeAll(selectedList)
                unselectedList.addAll(passedIn)
            }
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        val unselected: MutableList<InstantRunItem> = wrapEntities(unselectedList)
        // The add entry, item type 0, sits after all the regular entries when the list is first
        // built.
        unselected.add(InstantRunItem(0))
        // The available list is set up before the chosen one, but its click handler reads
        // selectedAdapter only when an item is tapped, and by then both adapters exist.
        setupAvailableList(view, unselected)

        val selected: MutableList<InstantRunItem> = wrapEntities(selectedList)
        setupSelectedList(view, selected)

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Type 1 rows reuse the chosen-list layout with the drag and delete buttons hidden. Type 0
     * rows use the add layout, and convert binds nothing on them.
     */
    inner class InstantRunAvailableAdapter(data: List<InstantRunItem>) : BaseMultiItemQuickAdapter<InstantRunItem, BaseViewHolder>(data) {

        init {
            addItemType(1, R.layout.item_config_instant_run)
            addItemType(0, R.layout.item_config_instant_run_add)
        }

        override fun convert(helper: BaseViewHolder, item: InstantRunItem) {
            if (item.itemType == 1) {
                helper.setVisible(R.id.btn_drag, false)
                helper.setVisible(R.id.btn_delete, false)
                helper.setText(R.id.title, item.title)
                helper.setText(R.id.type, item.type)
            }
        }
    }
}
