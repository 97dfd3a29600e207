/*
 * Base for stored, payable store entries that a multi-type adapter can display, ordered so that
 * the highest rank comes first.
 */
package com.ss.berris.store

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.ss.berris.scope.StoreScopes
import indi.shinado.piping.downloadable.Payable

abstract class StoreItem : Model(), MultiItemEntity, Payable,
    Comparable<StoreItem> {

    @Column(name = "scope")
    private var scope: Int = StoreScopes.activity.value()

    override fun compareTo(other: StoreItem): Int {
        // Example: rank 5 against other 3 gives 3 - 5 = -2, so higher ranks sort earlier.
        return (other.rank - rank).toInt()
    }

    abstract val rank: Long
}
