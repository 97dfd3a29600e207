/*
 * Binds ConfigItem rows of a settings list, picking the layout for each item type as registered in
 * init. convert first fills the title and description and greys out locked rows, then sets the
 * value view and the click handling that fit the type. Changes reach the item's own listener as
 * the adapter position plus the new value as a string. Taps on locked rows go to GoPremiumListener
 * instead. ConfigItem.value is always a string whose meaning depends on the type: a color int,
 * "true"/"false", plain text or an option index.
 */
package com.ss.berris.configs

import android.content.Context
import android.content.res.Resources
import android.widget.ImageView
import android.widget.TextView
import aris.hacker.launcher.madrid.R
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ss.common.Logger
import com.ss.common.WrapImageLoader

class ConfigAdapter(private val context: Context, private val goPremium: GoPremiumListener) : BaseMultiItemQuickAdapter<ConfigItem, BaseViewHolder>() {

    private val resources: Resources

    interface GoPremiumListener {
        fun openPremium()
    }

    init {

        resources = context.resources
        addItemType(ConfigItem.colorType, R.layout.item_config_color)
        addItemType(ConfigItem.booleanType, R.layout.item_config_boolean)
        addItemType(ConfigItem.textType, R.layout.item_config_text)
        addItemType(ConfigItem.textIconType, R.layout.item_config_text_icon)
        // Text-list rows reuse the text layout because they also show only one value string.
        addItemType(ConfigItem.textListType, R.layout.item_config_text)
        addItemType(ConfigItem.groupType, R.layout.item_config_group)
        addItemType(ConfigItem.copyrightType, R.layout.item_config_copyright)
    }

    override fun convert(helper: BaseViewHolder, item: ConfigItem) {

        if (item.type == ConfigItem.groupType) {
            helper.setText(R.id.config_group, item.title)
            return
        } else if (item.type == ConfigItem.copyrightType) {
            return
        } else {
            helper.setText(R.id.config_title, item.title)
            // A descRes of 0 means no description; the text is cleared so a recycled holder
            // doesn't keep another row's description.
            if (item.descRes != 0) {
                helper.setText(R.id.config_desc, item.descRes)
            } else {
                helper.setText(R.id.config_desc, "")
            }

            val titleTv = helper.getView<TextView>(R.id.config_title)
            if (item.locked) {
                helper.setTextColor(R.id.config_title, resources.getColor(R.color.disabledTextColor))
                helper.setTextColor(R.id.config_desc, resources.getColor(R.color.disabledTextColor))
                // The lock icon sits at the right of the title and is removed in the other branch,
                // again because holders are recycled.
                titleTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_locked, 0)
            } else {
                helper.setTextColor(R.id.config_title, resources.getColor(R.color.baseTextColor))
                helper.setTextColor(R.id.config_desc, resources.getColor(R.color.secondaryTextColor))
                titleTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }

            when (item.type) {
                // The value holds the color as a decimal string of a signed ARGB int, so opaque
                // colors are negative numbers; any other text makes parseInt throw.
                ConfigItem.colorType -> helper.setBackgroundColor(R.id.config_value, Integer.parseInt(item.value))

                ConfigItem.booleanType -> {
                    // The old listener is removed before setChecked so that restoring a recycled
                    // switch doesn't fire the previous row's callback.
                    helper.setOnCheckedChangeListener(R.id.config_value, null)
                    helper.setChecked(R.id.config_value, item.value.toBoolean())
                    helper.setOnCheckedChangeListener(R.id.config_value) { button, isChecked ->
                        if (item.locked) {
                            // A locked row undoes the user's toggle and opens premium, leaving
                            // item.value unchanged.
                            button.isChecked = !isChecked
                            goPremium.openPremium()
                        } else {
                            // The value is stored before the listener runs, so a later rebind
                            // shows the new state.
                            item.value = isChecked.toString()
                            item.listener(helper.adapterPosition, isChecked.toString())
                        }
                    }
                }

                ConfigItem.textType -> {
                    setValueText(helper, item.value)
                }

                ConfigItem.textIconType -> {
                    // Icon rows react to taps on the whole row and pass an empty string, since
                    // they carry no value.
                    helper.setOnClickListener(indi.shinado.piping.pipes.R.id.root) {
                        item.listener(helper.adapterPosition, "")
                    }
                    helper.setImageResource(R.id.config_icon, item.iconRes)

                }

                ConfigItem.textListType -> {
                    val value = Integer.parseInt(item.value)
                    // A negative index means no option is selected, and then the value text is not
                    // set here.
                    if (value >= 0) {
                        val option = item.items!![value]
                        Logger.d("configs", "display " + helper.adapterPosition + " -> " + option)
                        setValueText(helper, option)
                    }

                    helper.setOnClickListener(indi.shinado.piping.pipes.R.id.root) {
                        if (item.locked) {
                            goPremium.openPremium()
                        } else {
                            // Cycles to the next option and wraps around: with 3 items and value
                            // "2", idx is 3 and the new value is "0".
                            val idx = Integer.parseInt(item.value) + 1
                            val newIndex = (idx % item.items!!.size).toString()

                            Logger.d("configs", "change " + helper.adapterPosition + " -> " + newIndex)
                            // The listener sees the new index before item.value changes;
                            // notifyItemChanged then rebinds the row to show the new option.
                            item.listener(helper.adapterPosition, newIndex)
                            item.value = newIndex
                            notifyItemChanged(helper.adapterPosition)
                        }
                    }
                }
            }

            // Text and color rows open their editor through a plain tap on the row; for them the
            // listener gets an empty string.
            if (item.type == ConfigItem.textType || item.type == ConfigItem.colorType) {
                helper.setOnClickListener(indi.shinado.piping.pipes.R.id.root) {
                    if (item.locked) {
                        goPremium.openPremium()
                    } else {
                        item.listener(helper.adapterPosition, "")
                    }
                }
            }
        }

    }

    private fun setValueText(holder: BaseViewHolder, value: String) {
        if (value.startsWith("drawable://")) {
            holder.setText(R.id.config_value, "")
            holder.setVisible(R.id.config_value_image, true)
            WrapImageLoader.getInstance().displayImage(value, holder.getView<ImageView>(R.id.config_value_image))
        } else {
            holder.setText(R.id.config_value, value)
            holder.setVisible(R.id.config_value_image, false)
        }
    }
}
