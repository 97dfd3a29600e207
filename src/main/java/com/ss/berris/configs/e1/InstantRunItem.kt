/*
 * Wraps an InstantEntity as a multi-type adapter row. The entity-less constructor leaves entity
 * unset, so title, type, order, select and unselect throw on such a row.
 */
package com.ss.berris.configs.e1

import com.chad.library.adapter.base.entity.MultiItemEntity
import indi.shinado.piping.pipes.impl.action.text.InstantEntity

/**
 * A row of the instant-run screen: item type 1 wraps an entity, item type 0 is the "add" row
 * (it has no entity). Selecting, unselecting and ordering are saved at once.
 */
class InstantRunItem : MultiItemEntity {
    override val itemType: Int
    lateinit var entity: InstantEntity

    constructor(entity: InstantEntity) {
        this.entity = entity
        itemType = 1
    }

    constructor(itemType: Int) {
        this.itemType = itemType
    }

    val title: String
        get() = entity.name

    val type: String
        get() = entity.type

    var order: Int
        get() = entity.order
        set(value) {
            // Every order assignment saves the entity at once, so reordering n rows costs n saves.
            entity.order = value
            entity.save()
        }

    fun select() {
        entity.save()
    }

    fun unselect() {
        entity.delete()
    }
}
