package com.ss.berris.configs

import com.chad.library.adapter.base.entity.MultiItemEntity

class ConfigItem(override val itemType: Int,
                 val title: Int,
                 val descRes: Int,
                 var value: String,
                 val listener: (Int, String) -> Unit = { _, _ -> },
                 var locked: Boolean = false)
    : MultiItemEntity {

    val type: Int
        get() = itemType

    var iconRes = 0

    constructor(title: Int): this
            (TYPE_GROUP, title, 0, "") {

    }

    constructor(
        title: Int,
        descRes: Int,
        value: String,
        items: Array<String>,
        listener: (Int, String) -> Unit,
        locked: Boolean
    ) : this
                (TYPE_TEXT_LIST, title, descRes, value, listener) {
        this.items = items
        this.locked = locked
    }

    // Set only by the text-list constructor, so it stays null for every other kind of row.
    var items: Array<String>? = null
        private set

    companion object {
        private val TYPE_COLOR = 1
        private val TYPE_TEXT = 2
        private val TYPE_BOOLEAN = 3
        private val TYPE_TEXT_LIST = 4

        private val TYPE_GROUP = 10
        private val TYPE_COPYRIGHT = 11
        private val TYPE_TEXT_ICON = 12

        fun createDefault(): ConfigItem {
            return ConfigItem(copyrightType, 0, 0, "")
        }

        val booleanType: Int
            get() = TYPE_BOOLEAN

        val colorType: Int
            get() = TYPE_COLOR

        val copyrightType: Int
            get() = TYPE_COPYRIGHT

        val groupType: Int
            get() = TYPE_GROUP

        val textListType: Int
            get() = TYPE_TEXT_LIST

        val textType: Int
            get() = TYPE_TEXT

        val textIconType: Int
            get() = TYPE_TEXT_ICON
    }
}
